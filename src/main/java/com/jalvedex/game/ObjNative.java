package com.jalvedex.game;

/**
 * A script callback. The game's script language is not part of this code: Java code implements
 * this to stand for a script function, registers it with GameEngine.register, and the engine runs
 * it through call/callfunc.
 */
public interface ObjNative {
	/**
	 * Each caller decides what args holds; an HTTP request's func gets id, ok, data and param.
	 */
	void call(Object[] args);
}
