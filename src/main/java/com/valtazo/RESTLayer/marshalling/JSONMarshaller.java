/*
 * Converts beans to and from org.json by reflection. toJSON and toValue recurse through getters,
 * lists and nested beans; fromJSON and fromValue recurse through setters, choosing a conversion
 * from each setter's declared parameter type. Both directions get their keys from property(), so a
 * getter and setter with matching names share one JSON key.
 */
package com.valtazo.RESTLayer.marshalling;

import android.util.Base64;

import org.json.JSONArray;
import org.json.JSONObject;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * Maps the model beans to org.json objects and back over their public getters and setters. A JSON
 * field is named after the bean property; null values are left out, byte[] is read from Base64 text.
 */
public class JSONMarshaller {

	public static JSONObject toJSON(Object bean) throws Exception {
		JSONObject json = new JSONObject();
		for (Method m : bean.getClass().getMethods()) {
			String name = property(m, "get");
			// Zero parameters keeps only true getters, and "class" drops getClass(), which every
			// bean inherits.
			if (name != null && m.getParameterTypes().length == 0 && !name.equals("class")) {
				Object value = toValue(m.invoke(bean));
				if (value != null)
					json.put(name, value);
			}
		}
		return json;
	}

	private static Object toValue(Object v) throws Exception {
		// A primitive id comes back boxed as a Long, so it is always written, as 0 when unset.
		if (v == null || v instanceof String || v instanceof Number)
			return v;
		if (v instanceof List) {
			JSONArray array = new JSONArray();
			for (Object o : (List<?>) v)
				array.put(toValue(o));
			return array;
		}
		return toJSON(v);
	}

	public static <T> T fromJSON(JSONObject json, Class<T> type) throws Exception {
		T bean = type.getDeclaredConstructor().newInstance();
		for (Method m : type.getMethods()) {
			String name = property(m, "set");
			// isNull is true both for a missing key and for JSON null, so those setters are
			// skipped and the field keeps its default; JSON keys with no setter are ignored.
			if (name != null && m.getParameterTypes().length == 1 && !json.isNull(name))
				m.invoke(bean, fromValue(json.get(name), m.getGenericParameterTypes()[0]));
		}
		return bean;
	}

	private static Object fromValue(Object v, Type type) throws Exception {
		if (type instanceof ParameterizedType) {
			// a List<bean> property: the element type comes from the setter's parameter
			Type element = ((ParameterizedType) type).getActualTypeArguments()[0];
			JSONArray array = (JSONArray) v;
			List<Object> list = new ArrayList<Object>();
			for (int i = 0; i < array.length(); i++)
				list.add(fromValue(array.get(i), element));
			return list;
		}
		if (type == String.class)
			return v.toString();
		// A JSON number such as 42 goes through its text "42" to 42L.
		if (type == long.class)
			return Long.parseLong(v.toString());
		if (type == byte[].class)
			return Base64.decode(v.toString(), Base64.DEFAULT);
		return fromJSON((JSONObject) v, (Class<?>) type);
	}

	private static String property(Method m, String prefix) {
		String n = m.getName();
		if (!n.startsWith(prefix) || n.length() == prefix.length() || Modifier.isStatic(m.getModifiers()))
			return null;
		// Example: getUrlOfContent gives urlOfContent, while a bare get or set gives null.
		return Character.toLowerCase(n.charAt(prefix.length())) + n.substring(prefix.length() + 1);
	}
}
