/*
 * Holds payment parameters in a mutable string-to-string HashMap. get and remove return null for a
 * key that is absent.
 */
package com.zenvono.pay.api;

import java.util.HashMap;
import java.util.Map;

public class AFParams {


    private Map<String,String> map;

    public AFParams(){
        map = new HashMap<>();
    }
    public String get(String key){
        if(map.containsKey(key)){
            return map.get(key);
        }
        return null;
    }

    public void put(String key,String val){
        map.put(key, val);
    }

    public String remove(String key){
        if(map.containsKey(key)){
            return map.remove(key);
        }
        return null;
    }

    /**
     * Returns the backing map itself, not a copy, so changes made through it are seen by get and
     * remove.
     */
    public Map<String,String> getMap(){
        return this.map;
    }
}
