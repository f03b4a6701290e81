/*
 * Maps an action name to the UUID strings that serve that action.
 */
package com.melmelix.wbg.roadsafety.bean.device;

import java.util.HashMap;

public class UUIDCombination {
    public HashMap<String, String[]> UUIDMap = new HashMap<>();

}
