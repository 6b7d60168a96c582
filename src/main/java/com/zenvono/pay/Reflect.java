/*
 * Invokes methods and reads or writes fields by name through Java reflection, reaching non-public
 * members declared in a class or any of its superclasses. Method lookups try Class.getMethod
 * first, which covers public methods including inherited ones, then fall back to
 * getDeclaredMethod, which climbs the superclass chain. Field lookups use only that
 * declared-member climb. Most operations catch reflection exceptions and report failure as null or
 * false, so a missing member and a genuinely null result look the same.
 */
package com.zenvono.pay;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class Reflect {
    public static final String TAG = "Reflect";

    /**
     * 反射调用实例对象的方法
     *
     * @param objectInstance       要调用方法的对象
     * @param methodName           一个方法名
     * @param methodParameterTypes 方法的参数类型数组
     * @param methodParameterArgs  方法参数的值
     * @return 方法的返回值
     */
    public static Object invokeMethod(Object objectInstance, String methodName, Class[] methodParameterTypes, Object[] methodParameterArgs) {
        // Stays null when the instance is null, when no method matches, when the call fails, or
        // when the method is void.
        Object resultValue = null;

        if (objectInstance != null) {
            Class<?> objectInstanceClass = objectInstance.getClass();

            //首先按照public规则查找方法，找不到再在声明的方法中逐级向父类查找
            Method targetMethod = null;
            try {
                // getMethod sees only public methods, inherited ones included; a private or
                // protected one makes it throw, and the catch falls back to the declared-method
                // search.
                targetMethod = objectInstanceClass.getMethod(methodName, methodParameterTypes);
            } catch (Exception err) {
                targetMethod = getDeclaredMethod(objectInstanceClass, methodName, methodParameterTypes);
            }

            if (targetMethod != null) {
                try {
                    // Needed because the fallback can return a non-public method, which invoke
                    // would otherwise reject.
                    targetMethod.setAccessible(true);
                    // Arguments must line up with methodParameterTypes; a primitive type such as
                    // int.class takes a boxed value, which invoke unboxes. Any failure, including
                    // an exception thrown by the target method itself, is printed and the result
                    // stays null.
                    resultValue = targetMethod.invoke(objectInstance, methodParameterArgs);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        return resultValue;
    }

    /**
     * 反射类的方法（静态方法）
     *
     * @param clz                  要调用方法的类
     * @param methodName           方法的名称
     * @param methodParameterTypes 方法的参数类型
     * @param methodParameterArgs  方法参数的值
     * @return 方法的返回值
     */
    public static Object invokeStaticMethod(Class<?> clz, String methodName, Class[] methodParameterTypes, Object[] methodParameterArgs) {
        Object result = null;

        Method targetMethod = null;
        try {
            // Same two-step lookup as invokeMethod; a null clz makes getMethod throw, and the
            // fallback then returns null for the null class.
            targetMethod = clz.getMethod(methodName, methodParameterTypes);
        } catch (Exception err) {
            targetMethod = getDeclaredMethod(clz, methodName, methodParameterTypes);
        }

        if (targetMethod != null) {
            try {
                // The null receiver works only for static methods; if the lookup matched an
                // instance method, invoke throws and the exception is dropped, leaving null.
                result = targetMethod.invoke(null, methodParameterArgs);
            } catch (Exception ignored) {
            }
        }

        return result;
    }

    /**
     * 设置对象的字段值
     *
     * @param target    要设置字段值的对象
     * @param fieldName 字段的名称
     * @param value     字段值
     * @return 是否设置成功
     */
    public static boolean setFieldValue(Object target, String fieldName, Object value) {
        boolean result = false;

        // target must be non-null: getClass() runs outside any try, so a null target throws
        // NullPointerException to the caller.
        Class targetType = target.getClass();
        Field targetField = getDeclaredField(targetType, fieldName);

        if (targetField != null) {
            result = setFieldValue(target, targetField, value);
        }
        return result;
    }

    /**
     * @param target 要设置字段值的对象
     * @param field 字段
     * @param value 字段值
     * @return 是否设置成功
     */
    public static boolean setFieldValue(Object target, Field field, Object value){
        if (field != null) {
            try {
                // Only IllegalAccessException is caught below, so a value of the wrong type makes
                // set throw IllegalArgumentException out of this method.
                field.setAccessible(true);
                field.set(target, value);
                return true;
            } catch (IllegalAccessException ignored) {
            }
        }
        return false;
    }

    /**
     * 设置类的字段值
     *
     * @param clz       要设置字段值的类
     * @param fieldName 字段的名称
     * @param value     字段值
     * @return 是否设置成功
     */
    public static boolean setStaticFieldValue(Class<?> clz, String fieldName, Object value) {
        boolean result = false;

        try {
            Field targetField = getDeclaredField(clz, fieldName);
            if (targetField != null) {
                targetField.setAccessible(true);
                // A null receiver suits only static fields; an instance field makes set throw, and
                // the broad catch turns that into false.
                targetField.set(null, value);

                result = true;
            }
        } catch (Exception ignored) {
        }

        return result;
    }

    /**
     * 获得对象的字段值
     *
     * @param target    要获取字段值的对象
     * @param fieldName 字段的名称
     * @return 字段值 or null
     */
    public static Object getFieldValue(Object target, String fieldName) {
        Object result = null;

        try {

            Class<?> targetType = target.getClass();
            Field targetField = getDeclaredField(targetType, fieldName);
            // If no field was found, targetField is null and the overload below catches the
            // resulting NullPointerException, so the result is null.
            result = getFieldValue(target, targetField);
        } catch (Exception ignored) {
        }

        return result;
    }

    /**
     * @param target 要获取字段值的对象
     * @param field 字段
     * @return 字段值 or null
     */
    public static Object getFieldValue(Object target, Field field) {
        Object result = null;
        try {
            // A null field or a target that lacks the field makes these calls throw; the exception
            // is swallowed and null returned.
            field.setAccessible(true);
            result = field.get(target);
        } catch (Exception ignored) {
        }
        return result;
    }

    /**
     * 获得类的字段值
     *
     * @param clz       要获取字段值的类
     * @param fieldName 字段的名称
     * @return 字段值 or null
     */
    public static Object getStaticFieldValue(Class<?> clz, String fieldName) {
        Object value = null;

        try {
            Field targetField = getDeclaredField(clz, fieldName);
            // A missing field leaves targetField null; the NullPointerException here is caught,
            // giving the same null as a field whose value is null.
            targetField.setAccessible(true);
            value = targetField.get(null);
        } catch (Exception ignored) {
        }

        return value;
    }


    /**
     * 递归向上查找, 获取对象的DeclaredField
     *
     * @param objectInstanceClass 对象的class
     * @param fieldName           字段名
     * @return 类或父类中的字段对象
     */
    public static Field getDeclaredField(Class<?> objectInstanceClass, String fieldName) {
        Field result = null;

        if (objectInstanceClass != null) {
            try {
                // getDeclaredField sees every member of this exact class whatever its visibility,
                // but nothing inherited, hence the climb below.
                result = objectInstanceClass.getDeclaredField(fieldName);
            } catch (Exception e) {
                //忽略异常，继续在父类中查找
            }

            if (result == null) {
                // Recursion stops at Object, whose superclass is null. Example: for C extends B
                // extends A with the field declared in A, the lookups on C and B throw and are
                // ignored, and the call on A returns the field.
                Class<?> superClass = objectInstanceClass.getSuperclass();
                if (superClass != null) {
                    result = getDeclaredField(superClass, fieldName);
                }
            }
            if (result != null) {
                // The Field comes back ready for get and set.
                result.setAccessible(true);
            }
        }

        return result;
    }

    /**
     * 递归向上查找, 获取对象的DeclaredMethod
     *
     * @param objectInstanceClass 对象的class
     * @param methodName          方法名
     * @param methodParameterTypes 参数类型 数组
     * @return 类或父类中的方法对象
     */
    public static Method getDeclaredMethod(Class<?> objectInstanceClass, String methodName, Class[] methodParameterTypes) {
        Method result = null;

        if (objectInstanceClass != null) {
            try {
                // Parameter types must match the declaration exactly; no widening or boxing
                // applies, so Integer.class will not find a method taking int.
                result = objectInstanceClass.getDeclaredMethod(methodName, methodParameterTypes);
            } catch (Exception e) {
                //忽略异常，继续在父类中查找
            }

            if (result == null) {
                Class<?> superClass = objectInstanceClass.getSuperclass();
                if (superClass != null) {
                    result = getDeclaredMethod(superClass, methodName, methodParameterTypes);
                }
            }
            if (result != null) {
                result.setAccessible(true);
            }
        }

        return result;
    }

    /**
     * Loads and initializes the class through Class.forName with this class's loader; an unknown
     * name yields null instead of an exception.
     */
    public static Class<?> classFrom(String className) {
        Class clz = null;

        try {
            clz = Class.forName(className);
        } catch (ClassNotFoundException ignored) {
        }

        return clz;
    }

    public static Object objectFromClassName(String className) {
        // A null method name makes the full overload use the no-arg constructor.
        return objectFromClassName(className, null);
    }

    public static Object objectFromClassName(String className, String methodName) {
        return objectFromClassName(className, methodName, new Class[0], new Object[0]);
    }

    public static Object objectFromClassName(String className, String methodName, Class[] methodParameterTypes, Object[] methodParameterArgs) {
        Object result = null;

        Class clz = classFrom(className);
        if (clz != null) {
            try {
                if (methodName == null) {
                    // Needs an accessible no-arg constructor; any failure leaves result null.
                    result = clz.newInstance();
                } else {
                    // The static method's return value becomes the result, so a factory such as
                    // getInstance can supply the object.
                    result = invokeStaticMethod(clz, methodName, methodParameterTypes, methodParameterArgs);
                }
            } catch (Exception ignored) {
            }
        }
        return result;
    }
}
