/*
 * Looks up Android resource values by name through reflection on the application's generated R
 * class. Each Context helper takes the package name from the application context and calls
 * getIdByName with a ClassName. getIdByName loads the package's R class, picks the nested class
 * whose name matches case-insensitively and reads the named public static field. Any failure is
 * printed and yields null.
 */
package com.renravel.zbi.utilities;

import android.content.Context;
import android.util.Log;

import java.lang.reflect.Field;

public final class ResourceUtility {
	private static final String TAG = ResourceUtility.class.getSimpleName();

	public static Integer getIdByName(Context cont, String id_name) {
		String packageName = cont.getApplicationContext().getPackageName();
		return getIdByName(packageName,ClassName.ID, id_name);
	}

	public static Integer getLayoutByName(Context cont, String name) {
		String packageName = cont.getApplicationContext().getPackageName();
		return getIdByName(packageName, ClassName.LAYOUT, name);
	}
	
	public static Integer getStyleByName(Context cont, String name) {
		String packageName = cont.getApplicationContext().getPackageName();
		return getIdByName(packageName, ClassName.STYLE, name);
	}

	
	public static Integer getStringByName(Context cont, String name) {
		String packageName = cont.getApplicationContext().getPackageName();
		return getIdByName(packageName, ClassName.STRING, name);
	}
	
	public static Integer getArrayByName(Context cont, String name) {
		String packageName = cont.getApplicationContext().getPackageName();
		return getIdByName(packageName, ClassName.ARRAY, name);
	}
	
	public static Integer getDrawableByName(Context cont, String name) {
		String packageName = cont.getApplicationContext().getPackageName();
		return getIdByName(packageName, ClassName.DRAWABLE, name);
	}

	public static Integer getDimenByName(Context cont, String name) {
		String packageName = cont.getApplicationContext().getPackageName();
		return getIdByName(packageName, ClassName.DIMEN, name);
	}

	public static Integer getColorByName(Context cont, String name) {
		String packageName = cont.getApplicationContext().getPackageName();
		return getIdByName(packageName, ClassName.COLOR, name);
	}

	public static Integer getStyleableByName(Context cont, String name) {
		String packageName = cont.getApplicationContext().getPackageName();
		return getIdByName(packageName, ClassName.STYLEABLE, name);
	}

	/**
	 * T is inferred as int[] here, so the field must hold an int array or the assignment throws
	 * ClassCastException.
	 */
	public static int[] getStyleableArrayByName(Context cont, String name) {
		String packageName = cont.getApplicationContext().getPackageName();
		return getIdByName(packageName, ClassName.STYLEABLE, name);
	}
	
	/**
	 * Constants match R's nested class names case-insensitively, such as R.id or R.layout.
	 */
	public static enum ClassName {
		ID, LAYOUT, STYLE, STRING, ARRAY, DRAWABLE, DIMEN, COLOR, STYLEABLE
	}
	
	/**
	 * The unchecked cast to T is checked only where the caller assigns the result, so the expected
	 * type must match the field; ClassName.ID with "title" reads R.id.title as an Integer.
	 */
	@SuppressWarnings("unchecked")
	public static <T> T getIdByName(String packageName, ClassName className,
			String nameOfIdentifier) {
		Class<?> r = null;

		Class<?> desiredClass = null;

		T id = null;

		try {
			Log.d(TAG, "Checking for class: " + packageName + ".R");
			r = Class.forName(packageName + ".R");
			Log.d(TAG, "R.java " + ((r == null) ? "NULL" : "exists"));
			Class<?>[] classes = r.getClasses();

			for (int i = 0; i < classes.length; i++) {
				// Nested class names have the form package.R$layout, so the part after '$' is
				// compared; R$styleable matches STYLEABLE.
				if (classes[i].getName().split("\\$")[1]
						.equalsIgnoreCase(className.name())) {
					desiredClass = classes[i];
					break;
				}
			}

			if (desiredClass != null) {
				Field field = desiredClass.getField(nameOfIdentifier);
				// The object argument is ignored for a static field, so passing the class reads it
				// the same way null would.
				id = (T) field.get(desiredClass);
			}

		} catch (ClassNotFoundException e) {
			// Each caught failure leaves id null, which the Context helpers return as a null
			// Integer.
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
		Log.d(TAG, "Success: " + id);
		return id;

	}

	/**
	 * Same lookup as the ClassName overload, but className is free text, so "raw" selects R$raw
	 * although ClassName has no such constant.
	 */
	@SuppressWarnings("unchecked")
	public static <T> T getIdByName(String packageName, String className,
			String nameOfIdentifier) {
		Class<?> r = null;

		Class<?> desiredClass = null;

		T id = null;

		try {
			Log.d(TAG, "Checking for class: " + packageName + ".R");
			r = Class.forName(packageName + ".R");
			Log.d(TAG, "R.java " + ((r == null) ? "NULL" : "exists"));
			Class<?>[] classes = r.getClasses();

			for (int i = 0; i < classes.length; i++) {
				if (classes[i].getName().split("\\$")[1]
						.equalsIgnoreCase(className)) {
					desiredClass = classes[i];
					break;
				}
			}

			if (desiredClass != null) {
				Field field = desiredClass.getField(nameOfIdentifier);
				id = (T) field.get(desiredClass);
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
		Log.d(TAG, "Success: " + id);
		return id;

	}

}
