package com.veltania.lg.log;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import javax.annotation.Nonnull;

import org.valterio.tool.log.ILog;
import org.valterio.tool.log.Level;

/**
 * Лог, записывающий сообщения в переданное хранилище
 */
public class NetLog implements ILog {

	
	protected static final String LEVEL_I = "INFO___";
	protected static final String LEVEL_D ="DEBUG__";
	
	private static final String LEVEL_E = "ERROR__";
	private static final String LEVEL_W = "WARNING"; 
	private static final String LEVEL_WTF = "WTF____";
	

	/** интерфейс передаваемый NetLog'у для хранения лог-информации */
	public interface ILogStorage {
		/** вернуть все существующие логи */
		public byte[] getAllLogs();

		/** очистить логи */
		void clearLogs();

		/** добавить сообщение к логам */
		public void log(String msg);
	}

	private Calendar mCal;
	private SimpleDateFormat mDf;
	private String mVersion;

	private ILogStorage mStorage;

	/**
	 * конструктор
	 * 
	 * @param storage
	 *            место для хранения логов
	 * @param version
	 *            версия, с которой работает приложение
	 */
	public NetLog(@Nonnull final ILogStorage storage, String version) {
		// A null version is logged as the text "null", so log lines always carry a version field.
		if (version == null)
			version = "null";

		mStorage = storage;
		mVersion = version;

		mCal = new GregorianCalendar();
		mDf = new SimpleDateFormat();

		// Timestamps are formatted in GMT so lines from different device time zones compare
		// directly.
		mDf.setTimeZone(TimeZone.getTimeZone("GMT"));
		mDf.applyPattern("yyyy-MM-dd 'at' HH:mm:ss.SSS Z");
	}

	/**
	 * залогировать сообщение
	 * 
	 * @param msg
	 *            сообщение для лога
	 * @param level
	 *            тип сообщения
	 */
	@Override
	public void log(String msg, Level level) {
		switch(level){
			case D: 
				break;
			case I:
				break;
			case W:
				log(LEVEL_W, msg);
				break;
			case E:
				log(LEVEL_E, msg);
				break;
			case WTF:
				log(LEVEL_WTF, msg);
				break;
			default:
				break;
		}
	}
	
	protected void log(String level, String msg) {
		// With no storage the message is silently discarded.
		if (mStorage != null) {
			mStorage.log(getLogMessage(level, msg));
		}
	}

	private synchronized String getLogMessage(String level, String msg) {
		long curTime = System.currentTimeMillis();
		mCal.setTimeInMillis(curTime);
		// The calendar and formatter are shared fields, so the method is synchronized to keep
		// concurrent logging from corrupting timestamps.
		String date = mDf.format(mCal.getTime());
		return String.format("v.%s. %s;\t%s;\t%s\n", mVersion, date, level, msg);
	}
}
