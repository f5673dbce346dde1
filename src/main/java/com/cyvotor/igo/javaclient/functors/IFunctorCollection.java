package com.cyvotor.igo.javaclient.functors;

/**
 * A group of functors the engine can call, registered through AndroidGo.
 */
public interface IFunctorCollection {
	void registerFunctors();
}
