package com.cyvotor.igo.javaclient.utils;

import com.cyvotor.igo.javaclient.Application;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public final class FunctorMapper {


	public static final byte TYP_INTEGER = 0;
	public static final byte TYP_LONG = 1;
	public static final byte TYP_STRING = 2;

	private static final String logname = "FunctorMapper";

	/**
	 * Null until init() runs; any lookup or registration before that throws NullPointerException.
	 */
	private static Map<String, GeneralFunctor> functors;

	/**
	 * Calling callFunctor ( DataInputStream valuesStream ):
	 *   The functor name is read from 'valuesStream' and the functor is looked up by it;
	 *   The functor's parameters are created and Values from the 'valuesStream'
	 *     are added as arguments for the functor
	 *   
	 * The valuesStream stream should have the following format:
	 *   - the functor name (UTF string)
	 *   - a byte (number of arguments for functor)
	 *   - followed by that number of <Type,Value> pairs.
	 * The types supported for now are:
	 * - 0 - int; 
	 * - 1 - long; 
	 * - 2 - string
	 */
	public static Object callFunctor( DataInputStream valuesStream ) throws IOException {
		String functorName = valuesStream.readUTF();

		Application.D5(logname, String.format("Trying to call functor %s...\n", functorName));

		GeneralFunctor currentFunctor = functors.get(functorName);
		if (currentFunctor == null)
		{
			throw new RuntimeException(String.format("WARNING: functor %s doesn't exist !\n", functorName));
		}

		// Signed byte: counts above 127 read as negative, and the array allocation then throws
		// NegativeArraySizeException. Zero gives an empty argument array.
		byte paramsCount = valuesStream.readByte();
		
		Object[] params = new Object[paramsCount];
		
		byte valueType;
		for(int i=0; i < paramsCount;i++)
		{
			valueType = valuesStream.readByte();
	
			// An unknown code aborts the call with the stream left partly read.
			switch( valueType )
			{
			case TYP_INTEGER:  params[i] = valuesStream.readInt();
				   break;
			case TYP_LONG:  params[i] = valuesStream.readLong();
				   break;
			case TYP_STRING:  params[i] = valuesStream.readUTF();
				   break;
			default: throw new RuntimeException(String.format("WARNING: functor %s. Argument %d's type (%d) is not supported !\n", functorName,i,valueType ));
							
			}
		
		}
		
		// Ints and longs arrive boxed, so the target method must take Integer/Long or int/long,
		// which reflection unboxes.
		return currentFunctor.call (params);
	}

	/**
	 * Calling callFunctor ( String functorName, object... parameters): 
	 *   The functor is called with the specified 'functorName'.
	 *   Only java-accepted types can be used for the parameters (an object must be able to be created + passed as an argument)	 
	 */		
	public static Object callFunctor ( String functorName, Object... params)
	{
		GeneralFunctor currentFunctor = functors.get(functorName);
		if (currentFunctor == null)
		{
			throw new RuntimeException(String.format(	"WARNING: functor %s doesn't exist !\n", functorName));
		}

		return currentFunctor.call (params);
	}

	/**
	 * Replaces the map, dropping every functor registered before.
	 */
	public static void init() {
		functors = new HashMap<String, GeneralFunctor>();
	}

	/**
	 * Registering a functor (Register with 'functorName' name, a call to the method 'methodName' on object 'obj').
	 */	
	public final static void registerFunctor (String functorName, Object obj, String methodName) 
	{
		GeneralFunctor newFunctor = new GeneralFunctor (functorName,obj,methodName);

		// Try to get a functor with that name
		GeneralFunctor currentFunctor = functors.get(functorName);
		// Duplicate names are rejected rather than overwritten; the first registration stays.
		if (currentFunctor != null)
		{
			throw new RuntimeException(String.format("WARNING: functor %s is already registered !\n", functorName));
		}

		// Register the functor.
		functors.put(functorName, newFunctor);
	}	
	
}
