/*
 * Looks up Android resource values by name, using reflection on the app's generated R class. Each
 * typed helper passes the application context's package name and a resource type to the
 * string-based getIdByName. That method loads packageName.R, finds the nested class for the type
 * and reads the named static field. Failures print a stack trace and yield null. The generic
 * return type lets one lookup serve both Integer ids and the int arrays of styleables.
 */
package com.renravel.zbim.zbicommon.utilities;

import android.content.Context;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ResourceUtility
{
	private static final Logger logger = LoggerFactory.getLogger(ResourceUtility.class);

    /**
     * Constant names match nested R class names without regard to case, so ID finds R$id and
     * STYLEABLE finds R$styleable.
     */
    public enum ClassName {ID, LAYOUT, STYLE, STRING, ARRAY, DRAWABLE,  DIMEN, COLOR, STYLEABLE}


    public static Integer getIdByName(Context androidContext, String resourceName) {
        // Every helper takes the package name from the application context, so the lookup uses the
        // R class of that package name.
        Context context = androidContext.getApplicationContext();
        return ResourceUtility.getIdByName(context.getPackageName(), ClassName.ID, resourceName);
    }

    public static Integer getLayoutByName(Context androidContext, String resourceName) {
        Context context = androidContext.getApplicationContext();
        return ResourceUtility.getIdByName(context.getPackageName(), ClassName.LAYOUT, resourceName);
    }

    public static Integer getStyleByName(Context androidContext, String resourceName) {
        Context context = androidContext.getApplicationContext();
        return ResourceUtility.getIdByName(context.getPackageName(), ClassName.STYLE, resourceName);
    }

    public static Integer getStringByName(Context androidContext, String resourceName) {
        Context context = androidContext.getApplicationContext();
        return ResourceUtility.getIdByName(context.getPackageName(), ClassName.STRING, resourceName);
    }

    public static Integer getArrayByName(Context androidContext, String resourceName) {
        Context context = androidContext.getApplicationContext();
        return ResourceUtility.getIdByName(context.getPackageName(), ClassName.ARRAY, resourceName);
    }

    public static Integer getDrawableByName(Context androidContext, String resourceName) {
        Context context = androidContext.getApplicationContext();
        return ResourceUtility.getIdByName(context.getPackageName(), ClassName.DRAWABLE, resourceName);
    }

    public static Integer getDimenByName(Context androidContext, String resourceName) {
        Context context = androidContext.getApplicationContext();
        return ResourceUtility.getIdByName(context.getPackageName(), ClassName.DIMEN, resourceName);
    }

    public static Integer getColorByName(Context androidContext, String resourceName) {
        Context context = androidContext.getApplicationContext();
        return ResourceUtility.getIdByName(context.getPackageName(), ClassName.COLOR, resourceName);
    }

    public static Integer getStyleableByName(Context androidContext, String resourceName) {
        Context context = androidContext.getApplicationContext();
        return ResourceUtility.getIdByName(context.getPackageName(), ClassName.STYLEABLE, resourceName);
    }

    /**
     * The lookup casts without checking, so a type mismatch surfaces as ClassCastException at the
     * caller. Styleable array fields suit this method, and single attribute index fields suit
     * getStyleableByName.
     */
    public static int[] getStyleableArrayByName(Context androidContext, String resourceName) {
        Context context = androidContext.getApplicationContext();
        return ResourceUtility.getIdByName(context.getPackageName(), ClassName.STYLEABLE, resourceName);
    }


    public static <T> T getIdByName(String packageName, ClassName className, String resourceName) {
        return getIdByName(packageName, className.name(), resourceName);
    }

    @SuppressWarnings("unchecked")
    public static <T> T getIdByName(String packageName, String className, String resourceName) {
        Object value = null;

        logger.debug("Checking for class: {}.R", packageName);

        try {
            // When no class named packageName.R exists, ClassNotFoundException is thrown and
            // printed below, leaving the result null.
            Class<?> rClass = Class.forName(packageName + ".R");
            logger.debug("R.java {}", rClass == null ? "NULL" : "exists");
            Class<?>[] classes = rClass.getClasses();
            Class<?> desiredClass = null;

            // Find the nested R class (e.g. R$id) matching the requested resource type
            for (int i = 0; i < classes.length; i++) {
                // Nested class names have the form "pkg.R$type", so the part after '$' is the
                // resource type; the first match wins.
                if (classes[i].getName().split("\\$")[1].equalsIgnoreCase(className)) {
                    desiredClass = classes[i];
                    break;
                }
            }

            if (desiredClass != null) {
                // The fields are static, so the argument passed to get is ignored and an int value
                // comes back boxed as Integer. A missing name raises NoSuchFieldException, which
                // leaves value null.
                value = desiredClass.getField(resourceName).get(desiredClass);
            }
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        }

        // Reached on every path that does not throw; null here means the package, type or field
        // was not found.
        logger.debug("Success: {}", value);

        return (T) value;
    }


}
