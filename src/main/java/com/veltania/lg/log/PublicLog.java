package com.veltania.lg.log;

import javax.annotation.Nonnull;

public class PublicLog extends NetLog {

	/** конструктор
	 * @param storage место для хранения логов
	 * @param version версия, с которой работает приложение*/
	public PublicLog(@Nonnull final ILogStorage storage, String version, String userId) {
		// The user id is appended to the version string, so it appears in every log line.
		super(storage, version + ", " + userId);
	}

	public void d(String msg){
		log(LEVEL_D, msg);
	}
	
	public void i(String msg){
		log(LEVEL_I, msg);
	}
	
}
