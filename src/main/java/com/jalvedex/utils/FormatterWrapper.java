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
   * One buffer is reused across calls, so calls must not overlap; a bad pattern is returned
   * unformatted.
   */
  public String format(String pattern, Object... args) {
  	try {
	    buf.setLength(0);
	  	formatter.format(pattern, args);
	  	return buf.toString();
		} catch (Exception e) {
			LogUtils.e(e, "Failed to format " + pattern);
	    return pattern;
		} 
  }
}
