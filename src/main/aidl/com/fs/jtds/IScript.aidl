package com.fs.jtds;

import com.fs.jtds.IScriptResult;

interface IScript {
	int Login(String server, String database, String user, String password);
	String Query(String sql);
	void Disconnect();
	int Insert(String sql);
	void executeScript(String script, IScriptResult cb);
}
