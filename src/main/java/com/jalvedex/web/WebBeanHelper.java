/*
 * Sets and reads bean properties on any object by reflection, addressing them with dotted paths
 * such as "user.name". Each path segment but the last is resolved by calling a public no-argument
 * getter on the current object. The last segment is set by calling a public setter whose arguments
 * come from parsing a JSON value. Failures are logged and swallowed rather than thrown: getters
 * then yield null, and setters leave the object unchanged.
 */
package com.jalvedex.web;

import com.jalvedex.utils.LangUtils;
import com.jalvedex.utils.LogUtils;
import com.jalvedex.utils.WebUtils;

import edu.umd.cs.findbugs.annotations.CheckForNull;

import java.lang.reflect.Method;

import org.json.JSONException;
import org.json.JSONObject;

public class WebBeanHelper {
    
    private static final Object[] EMPTY_ARGS = new Object[0];
    
    /**
     * Formats the int as JSON number text (42 becomes "42") and hands it to the dotted-path string
     * overload.
     */
    public static void setProperty(Object o, String property, int value) {
        try {
            setProperty(o, property, JSONObject.numberToString(value)); //format the int
        } catch (JSONException e) {
            LogUtils.w(e, "Failed to set int property %s, %s, %d", o, property, value);
        }
    }
    
    
    /**
     * For "user.name" this calls o.getUser() and then setName on that result. If an intermediate
     * getter yields null, the loop stops and nothing is set or logged.
     */
    public static void setProperty(Object o, String property, String jsonValue) {
        if (o != null && property != null) {
            try {
                String [] tokens = property.split("\\.");
                Object subject = o;
                for (int i = 0; i < tokens.length; ++i) {
                    String token = tokens[i];
                    if (i < tokens.length - 1) {
                        subject = getSimpleProperty(subject, token);
                        if (subject == null) {
                            break;
                        }
                    }else {
                        setSimpleProperty(subject, token, jsonValue);
                    }
                }
            } catch (Exception e) {
                LogUtils.w(e, "Failed to setProperty %s, %s, %s", o, property, jsonValue);
            }
        }
    }
    
    public static void setSimpleProperty(Object o, String property, String jsonValue) {
        if (o != null && property != null) {
            try {
                // With property "name" the setter looked for is setName, whatever its parameter
                // list.
                String setter = "set" + capitalize(property);
                Method[] methods = o.getClass().getMethods();
                for (int i = 0; i < methods.length; ++i) {
                    Method m = methods[i];
                    if (m.getName().equals(setter)) {
                        // The JSON text is parsed into the argument list handed to invoke.
                        Object[] args = WebUtils.parseJsonAsArray(jsonValue);
                        try {
                            // An overload whose parameters do not fit the parsed arguments throws
                            // here; the loop then tries the next public method with the same name.
                            m.invoke(o, args);
                            return;
                        } catch (Exception e) {
                            // try the next setter with the same name
                        }
                    }
                }
                LogUtils.w("No setter took setSimpleProperty %s, %s, %s", o, property, jsonValue);
            } catch (Exception e) {
                // Reached when getMethods or the JSON parsing throws, not when a single invoke
                // fails.
                LogUtils.w(e, "Faile to setSimpleProperty %s, %s, %s", o , property, jsonValue);
            }
        }
    }
    
    @CheckForNull
    public static Object getProperty(Object o, String property) {
        Object result = null;
        if (o != null && property != null) {
            try {
                String [] tokens = property.split("\\.");
                Object subject = null;
                for (int i = 0; i < tokens.length; ++i) {
                    String token = tokens[i];
                    // Step 0 starts from o, and each later step from the previous result, so "a.b"
                    // resolves to o.getA().getB().
                    subject = getSimpleProperty(i == 0 ? o : subject, token);
                    if (subject == null) {
                        break;
                    }
                }
                result = subject;
            } catch (Exception e) {
                LogUtils.w(e, "Failed to get property %s from %s", property, o);
            }
        }
        return result;
    }
    
    @CheckForNull
    public static Object getSimpleProperty(Object o, String property) {
        Object result = null;
        if (o != null && property != null) {
            try {
                String getter = "get" + capitalize(property);
                Method[] methods = o.getClass().getMethods();
                for (int i = 0; i < methods.length; ++i) {
                    Method m = methods[i];
                    if (m.getName().equals(getter)) {
                        result = m.invoke(o, EMPTY_ARGS);
                        break;
                    }
                }
            } catch (Exception e) {
                LogUtils.w(e, "Fauled to get simple property %s from %s", property, o);
            }
        }
        return result;
    }
    
    /**
     * Upper-cases only the first character, so "name" becomes "Name" and "URL" stays "URL". Input
     * that LangUtils.isEmpty treats as empty is returned as is.
     */
    public static String capitalize(String property) {
        if (!LangUtils.isEmpty(property)) {
            if (Character.isUpperCase(property.charAt(0))) {
                return property;
            } else {
                return property.substring(0, 1).toUpperCase() + property.substring(1);  
            }
        }
        return property;
    }
    
}
