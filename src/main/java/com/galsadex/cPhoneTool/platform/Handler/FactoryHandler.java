/*
 * Contract for command handlers. getCmdType names the command code a handler serves, and doCmd
 * runs one request and returns the response builder.
 */
package com.galsadex.cPhoneTool.platform.Handler;

import com.galsadex.cPhoneTool.data.Builder.Builder;
import com.galsadex.cPhoneTool.data.Parser.InputParam;

public interface FactoryHandler {

	String TAG = "FactoryHandler";

	/**
	 * Executes the command and returns the builder holding the response.
	 */
	Builder doCmd(int cmd,InputParam inputParam);

	boolean needContinue();

	int getCmdType();

}
