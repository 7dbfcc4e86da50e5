/*
 * Four static, mutable collections that the tests fill to steer MainActivity: toast texts to hide,
 * page scripts, asset mappings and allowed links.
 */
package common;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

public class AppConfig {
    public static final HashSet<String> configSet = new HashSet<>();
    public static final ArrayList<String> scripts = new ArrayList<>();
    public static final HashMap<String, String> assets = new HashMap<>();
    public static final HashSet<String> allowedUrls = new HashSet<>();
}
