/*
 * Copies property values between beans by reflection, pairing each setter setX with a getter getX
 * of the same suffix. transferObject and transferTObject walk the source's public setters. A
 * property is copied only if the source has both setX and getX and the target has setX with the
 * same parameter types. The list and array helpers call transferObject once per element.
 * copyFieldValue walks the destination's setters instead and copies only non-empty values; an
 * error on one property is swallowed and that property stays unset.
 */
package com.calvatro.horse.common.util;

import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class ObjectMapper{

	private ObjectMapper(){}
	
	/**
	 * Needs an accessible no-argument constructor on clz, and returns null if instantiation fails;
	 * a null obj throws NullPointerException before any copying.
	 */
	public static <T> T transferObject(Object obj,Class clz){
		Method[] methods = obj.getClass().getMethods();
		T result = null;
		try {
			result = (T) clz.newInstance();
		} catch (Exception e1) {
			return null;
		}
		
		for(int i = 0; i < methods.length; i++){
			Method m = methods[i];
			try{
				if(m.getName().startsWith("set")){
					// replaceFirst strips the leading "set", so e.g. setName gives Name and the
					// getter looked up is getName.
					String fieldName = m.getName().replaceFirst("set", ""); 
					Method method = result.getClass().getMethod(m.getName(),m.getParameterTypes());
					Method getMethod = obj.getClass().getMethod("get"+fieldName); 
					method.invoke(result, getMethod.invoke(obj));
				}
			}catch(Exception e){
			}
		}
		return result;
	}
	  
	public static <TT, T> T transferTObject(TT obj,Class<T> clz){  
		Method[] methods = obj.getClass().getMethods();
		T result = null;
		try {
			result = clz.newInstance();
		} catch (Exception e1) {
			return null;
		}
		
		for(int i = 0; i < methods.length; i++){
			Method m = methods[i];
			try{
				if(m.getName().startsWith("set")){
					String fieldName = m.getName().replaceFirst("set", ""); 
					Method method = result.getClass().getMethod(m.getName(),m.getParameterTypes());
					Method getMethod = obj.getClass().getMethod("get"+fieldName); 
					method.invoke(result, getMethod.invoke(obj));
				}
			}catch(Exception e){
			}
		}
		return result;
	}
	  
	  
	public static <TT, T> void copyFieldValue(TT sourceObj, T destObj){  
		Method[] methods = destObj.getClass().getMethods();
		for(int i = 0; i < methods.length; i++){
			Method m = methods[i];
			try{
				if(m.getName().startsWith("set")){
					String fieldName = m.getName().replaceFirst("set", ""); 
					Method getMethod = null;
					try {
						getMethod = sourceObj.getClass().getMethod("get"+fieldName); 
					} catch (NoSuchMethodException e) {
						continue;
					}
					if(getMethod != null){
						Object getValue = getMethod.invoke(sourceObj);
						if(null != getValue){
							// Only non-zero Long, Integer and Double values, BigDecimal values
							// unequal to 0 and non-blank String values are copied; other types,
							// such as Boolean or Date, never are, so existing destination values
							// survive.
							String valueClassName = getValue.getClass().getName();
							if(getValue != null && "java.lang.Long".equals(valueClassName) && (Long)getValue != 0){
								m.invoke(destObj, getValue);
							}
							// BigDecimal.equals also compares scale, so 0.00 is not equal to new
							// BigDecimal(0) and is copied.
							if(getValue != null && "java.math.BigDecimal".equals(valueClassName) && !getValue.equals(new BigDecimal(0))){
								m.invoke(destObj, getValue);
							}
							if(getValue != null && "java.lang.Integer".equals(valueClassName) && (Integer)getValue != 0){
								m.invoke(destObj, getValue);
							}
							if(getValue != null && "java.lang.Double".equals(valueClassName) && (Double)getValue != 0){
								m.invoke(destObj, getValue);
							}
							if(getValue != null && "java.lang.String".equals(valueClassName) && StringUtils.isNotBlank((String)getValue)){
								m.invoke(destObj, getValue);
							}
						}
					}
				}
			}catch(Exception e){
			}
		}
	}
	  
	  
	/**
	 * A null or empty list gives an empty list; a null element throws, and an element whose target
	 * cannot be instantiated adds null.
	 */
	public static <T> List<T> transferObjectList(List list,Class clz){
		List<T> result = new ArrayList<T>();
		if(list != null && list.size() > 0){
			for(Object o : list){
				T t = transferObject(o, clz);
				result.add(t);
			}
		}
		
		return result;
	}
	  
	  
	/**
	 * Unlike transferObjectList, a null list throws NullPointerException here.
	 */
	public static <TT, T> List<T> transferTList(List<TT> list,Class<T> clz){
		List<T> result = new ArrayList<T>();
		
		for(TT o : list){
			T t = transferTObject(o, clz);
			result.add(t);
		}
		return result;
	}
	  
	  
	public static <T> List<T> transferObjectArrayToList(Object[] list,Class clz){
		List<T> result = new ArrayList<T>();
		for(Object o : list){
			T t = transferObject(o, clz);
			result.add(t);
		}
		return result;
	}
	  
	  
	private static String upperCaseFirstChar(String str){
		StringBuffer buffer = new StringBuffer("");
		buffer.append(str.substring(0, 1).toUpperCase());
		buffer.append(str.substring(1));
		return buffer.toString();
	}
	  
	
	public static void main(String[] args) {
	}
	
	
}
