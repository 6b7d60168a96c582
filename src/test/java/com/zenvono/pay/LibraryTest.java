/*
 * Robolectric unit tests of three helpers: Reflect's name-based access to methods and fields,
 * HookUtil.makeApplication, and the OrderInfo parcel round trip together with AFParams. The nested
 * classes are fixtures. Base declares the private members, so lookups must search superclasses.
 * Child adds statics and a method that throws, and CountingApp records that onCreate ran. The
 * assertions show Reflect reporting each failure as null or false rather than by throwing.
 */
package com.zenvono.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.ActivityThread;
import android.app.Application;
import android.os.Parcel;

import com.zenvono.pay.api.AFParamKeys;
import com.zenvono.pay.api.AFParams;
import com.zenvono.pay.entity.OrderInfo;
import com.zenvono.pay.utils.HookUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class LibraryTest {
    static class Base {
        /**
         * secret starts at 1, so a value of 7 marks an object built by Child.make.
         */
        private int secret = 1;

        private String hidden(String s) {
            return "hidden " + s;
        }

        public String open() {
            return "open";
        }
    }

    public static class Child extends Base {
        static String label = "child";

        /**
         * The private field is set through a cast to Base, because a private field is not a member
         * of Child and cannot be reached through a Child reference.
         */
        public static Child make() {
            Child child = new Child();
            ((Base) child).secret = 7;
            return child;
        }

        /**
         * This method lets the test check that an exception thrown inside an invoked method comes
         * back as null.
         */
        public String fail() {
            throw new IllegalStateException();
        }
    }

    public static class CountingApp extends Application {
        /**
         * created is set only in onCreate, so it proves that makeApplication ran the lifecycle
         * callback.
         */
        boolean created;

        @Override
        public void onCreate() {
            super.onCreate();
            created = true;
        }
    }

    /**
     * NONE is the parameter-type array for methods that take no arguments.
     */
    private static final Class<?>[] NONE = new Class<?>[0];

    @Test
    public void reflectFindsMethodsAndFieldsUpTheClassChain() {
        Child child = new Child();
        assertEquals("open", Reflect.invokeMethod(child, "open", NONE, new Object[0]));
        // hidden is private and declared in Base, so it is found only by walking up from Child.
        assertEquals("hidden x", Reflect.invokeMethod(child, "hidden", new Class<?>[]{String.class}, new Object[]{"x"}));
        // A null target, a method that throws, and an unknown name all give null.
        assertNull(Reflect.invokeMethod(null, "open", NONE, new Object[0]));
        assertNull(Reflect.invokeMethod(child, "fail", NONE, new Object[0]));
        assertNull(Reflect.invokeMethod(child, "missing", NONE, new Object[0]));
        assertEquals(7, Reflect.getFieldValue(Reflect.invokeStaticMethod(Child.class, "make", NONE, new Object[0]), "secret"));

        assertEquals(1, Reflect.getFieldValue(child, "secret"));
        assertTrue(Reflect.setFieldValue(child, "secret", 2));
        assertEquals(2, Reflect.getFieldValue(child, "secret"));
        assertFalse(Reflect.setFieldValue(child, "missing", 2));
        assertNull(Reflect.getFieldValue(child, "missing"));

        assertEquals("child", Reflect.getStaticFieldValue(Child.class, "label"));
        assertTrue(Reflect.setStaticFieldValue(Child.class, "label", "renamed"));
        assertEquals("renamed", Child.label);
        // secret is an instance field, so the static setter refuses it and returns false.
        assertFalse(Reflect.setStaticFieldValue(Child.class, "secret", 3));

        assertNull(Reflect.classFrom("com.zenvono.pay.Missing"));
        assertEquals(Child.class, Reflect.classFrom(Child.class.getName()));
        assertEquals(Child.class, Reflect.objectFromClassName(Child.class.getName()).getClass());
        // The two-argument form builds the object through the named static factory, so secret is
        // 7, not 1.
        assertEquals(7, Reflect.getFieldValue(Reflect.objectFromClassName(Child.class.getName(), "make"), "secret"));
        assertNull(Reflect.objectFromClassName("com.zenvono.pay.Missing"));
    }

    @Test
    public void makeApplicationStartsTheNamedApplication() {
        Application app = HookUtil.makeApplication(RuntimeEnvironment.getApplication(), CountingApp.class.getName());
        assertTrue(((CountingApp) app).created);
        // Without the third argument, the new application is created and started but does not
        // become the current one. Passing true makes it current, as the next assertions show.
        assertFalse(ActivityThread.currentApplication() == app);

        Application forced = HookUtil.makeApplication(RuntimeEnvironment.getApplication(), CountingApp.class.getName(), true);
        assertTrue(((CountingApp) forced).created);
        assertSame(forced, ActivityThread.currentApplication());
    }

    @Test
    public void orderInfoSurvivesAParcelAndParamsHoldValues() {
        OrderInfo order = new OrderInfo("o1", "6.00", "gem", "a gem");
        order.setSdk_order_id("s1");
        Parcel parcel = Parcel.obtain();
        order.writeToParcel(parcel, 0);
        // Writing leaves the position at the end of the data, so it is rewound before CREATOR
        // reads it back.
        parcel.setDataPosition(0);
        OrderInfo copy = OrderInfo.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        assertEquals(Arrays.asList("o1", "6.00", "gem", "a gem", "s1"), Arrays.asList(copy.getOrderId(), copy.getPayAmount(), copy.getGoodsName(),
                        copy.getGoodsDesc(), copy.getSdk_order_id()));

        AFParams params = new AFParams();
        params.put(AFParamKeys.ORDER_ID, "o1");
        assertEquals("o1", params.get(AFParamKeys.ORDER_ID));
        // A key that was never set gives null from both get and remove.
        assertNull(params.get(AFParamKeys.NOTIFY_URL));
        assertNull(params.remove(AFParamKeys.NOTIFY_URL));
        // A value put into getMap is seen by get, so the map backs the params rather than a
        // snapshot of them.
        params.getMap().put(AFParamKeys.PAY_AMOUNT, "6.00");
        assertEquals("6.00", params.get(AFParamKeys.PAY_AMOUNT));
        assertEquals("o1", params.remove(AFParamKeys.ORDER_ID));
        assertNull(params.get(AFParamKeys.ORDER_ID));
    }
}
