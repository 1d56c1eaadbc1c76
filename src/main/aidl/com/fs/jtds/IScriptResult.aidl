package com.fs.jtds;

interface IScriptResult {
	void onResult(String result);
}
