package com.cyvotor.igo.javaclient.utils;

import com.cyvotor.igo.javaclient.Application;

import java.lang.reflect.Method;

public final class GeneralFunctor {


	private static final String logname = "GeneralFunctor";
	
	private String mName;
	private Object mObj;
	// The first declared method with the requested name.
	private Method mFunction = null;

	public GeneralFunctor( String functorName, Object obj, String methodName ) 
	{
		mName = functorName;
		mObj =  obj;

		Class<? extends Object> objClass = obj.getClass();

		try {
			// The object's own class is searched first, then its superclasses (PrimoActivity
			// registers methods IgoActivity declares). With overloads, the first one returned by
			// getDeclaredMethods is used, and that order is not specified.
			for (Class<?> c = objClass; c != null && mFunction == null; c = c.getSuperclass()) {
				for (Method method : c.getDeclaredMethods()) {	
					if (method.getName().equals(methodName))
					{
						mFunction = method;
						break;
					}					
				}
			}
		} catch ( Exception e )		{	e.printStackTrace();	}
	}

	/**
	 * Method used for the actual call of the functor.
	 * If the method is found, the call is done, otherwise nothing is done.
	 */
	public Object call ( Object... objs)
	{
		// Make sure the method was found (no need to call it if it wasn't found)
		if (mFunction != null) {
			// Any failure during the call, such as wrong argument types or access errors, is
			// printed and yields null, the same result as a method that was not found.
			try { 
				Application.D5(logname,"Method: " + mFunction.getName());

				for (Object obj : objs) {
					Application.D5(logname,"Args: " + obj);
				}

				// Call the function on the object, with the arguments provided.
				return mFunction.invoke(mObj, objs);

			} catch (Exception e) {	e.printStackTrace();	}
		}
		return null;
	}

	/**
	 * Get the name of the functor, used to identify it.
	 */
	public String getName()
	{
		return mName;
	}
}
