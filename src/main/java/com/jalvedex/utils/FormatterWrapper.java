package com.jalvedex.utils;

import java.util.Formatter;

public class FormatterWrapper {
	private StringBuilder buf;
  private Formatter formatter;

  FormatterWrapper() {
  	buf = new StringBuilder(256);
	  formatter = new Formatter(buf);  		
  }

  /**
   * One buffer is reused across calls, so calls must not overlap; a bad pattern returns value
   * unformatted.
   */
  public String format(String value, Object... args) {
  	try {
	    buf.setLength(0);
	  	formatter.format(value, args);
	  	return buf.toString();
		} catch (Exception e) {
			LogUtils.e(e, "Failed to format " + value);
	    return value;
		} 
  }
}
