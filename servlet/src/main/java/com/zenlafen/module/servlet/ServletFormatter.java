package com.zenlafen.module.servlet;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

/**
 * Formats the rack log: one line a record, with its time, level and message.
 */
public class ServletFormatter extends Formatter {

   public String format(LogRecord record) {
      // e.g. "2026-12-17 19:38:54.120 INFO rack started"
      return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date(record.getMillis())) + " " + record.getLevel() + " " + formatMessage(record) + System.lineSeparator();
   }
}
