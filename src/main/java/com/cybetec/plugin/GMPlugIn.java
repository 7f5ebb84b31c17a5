/*
 * Base class and registry for plug-ins. createPlugIn loads a subclass from this package by its
 * simple name through reflection and caches one instance per lower-cased name in a static map,
 * which the static lookups then search. Subclasses override getArticles and whatever hooks they
 * need, and the defaults return null, false, zero or do nothing. Results carry either data ready
 * to show or an ExternalManagers.FetchRequest describing what to load.
 */
package com.cybetec.plugin;

import com.cybetec.model.data.Article;
import com.cybetec.model.data.Data;
import com.cybetec.services.data.ExternalManagers;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class GMPlugIn {

    /**
     * Keys are lower-cased names, so lookups ignore case, though createPlugIn loads the class with
     * the name exactly as given.
     */
    private static Map<String, GMPlugIn> sPlugins = new HashMap<String, GMPlugIn>();

    static {
        // Registers this plug-in when the class initializes, so it takes part in
        // getRemoteVideoPlugin and parseUrlString without an explicit request.
        createPlugIn("GMPlugInCharltonLink");
    }

    public boolean isDataPlugin() {
        return true;
    }

    public class GetArticlesResult {
        public List<Data> datas;
        public ExternalManagers.FetchRequest fetchRequest;
    }

    public static GMPlugIn createPlugIn(String pluginName) {
        GMPlugIn plugin = null;
        if (pluginName != null) {
            plugin = sPlugins.get(pluginName.toLowerCase());
            if (plugin == null) {
                try {
                    // A missing class, a class with no public no-argument constructor or one that
                    // is not a GMPlugIn ends in the empty catch. In that case null is returned,
                    // nothing is cached and a later call tries again.
                    Class<?> clazz = Class.forName("com.cybetec.plugin." + pluginName);
                    if (clazz != null) {
                        Constructor<?> ctor = clazz.getConstructor();
                        plugin = (GMPlugIn) ctor.newInstance();
                        sPlugins.put(pluginName.toLowerCase(), plugin);
                    }
                } catch (Exception e) {

                }
            }
        }

        return plugin;
    }

    public abstract GetArticlesResult getArticles(Article articleDescription);

    public static GMPlugIn getPlugIn(Class<?> clazz) {
        return getPlugIn(clazz, false);
    }

    public static GMPlugIn getPlugIn(Class<?> clazz, boolean autoCreate) {
        String className = clazz.getSimpleName();
        // Without autoCreate only an already registered instance is found; autoCreate loads by
        // simple name, so the class must be in com.cybetec.plugin.
        return autoCreate ? createPlugIn(className) : sPlugins.get(className.toLowerCase());
    }

    public static GMPlugIn getRemoteVideoPlugin() {
        GMPlugIn ret = null;
        // Returns the first match in HashMap order, which is unspecified when several plug-ins
        // qualify.
        for (GMPlugIn plugin : sPlugins.values()) {
            if (plugin.isRemoteVideoPlugin()) {
                ret = plugin;
                break;
            }
        }
        return ret;
    }

    public class RemoteVideoResult {
        public String url;
        public ExternalManagers.FetchRequest fetchRequest;
    }


    public RemoteVideoResult getRemoteVideoArticles(String movieId, String serverUrl) {
        return null;
    }

    public boolean isRemoteVideoPlugin() {
        return false;
    }

    public static boolean parseUrlString(String url) {
        boolean wasParsed = false;
        for (GMPlugIn plugin : sPlugins.values()) {
            // There is no early exit: every registered plug-in gets the URL, and the result is
            // true if any of them returned true.
            boolean done = plugin.parseUrl(url);
            wasParsed |= done;
        }
        return wasParsed;
    }

    protected boolean parseUrl(String url) {
        return false;
    }

    public boolean purchaseProduct(String productId) {
        return false;
    }


    public void sliderChanged(int value) {

    }

    public int getRefreshTime() {
        return 0;
    }

    public int getSliderValue() {
        return 0;
    }

    public boolean isButtonFocused(String parameter, String module) {
        return false;
    }

    public class CheckButtonResult {
        public boolean show;
        public ExternalManagers.FetchRequest fetchRequest;

        public CheckButtonResult(boolean b) {
            show = b;
        }
    }

    public CheckButtonResult showActionButton(String module, String parameter) {
        return new CheckButtonResult(true);
    }

    public void action(String module, String parameter, int link) {
    }

    public void setDefault(String module) {

    }

    public boolean checkCollections() {
        return false;
    }
}
