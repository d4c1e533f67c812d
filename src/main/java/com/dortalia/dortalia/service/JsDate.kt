/*
 * Models a mutable JS-style date whose fields are read and written in one fixed time zone. Every
 * getter and setter goes through a single lenient GregorianCalendar, so setters only change fields
 * and the millisecond value is recomputed on the next read. Callers chain setters on one instance
 * and use copy to branch off an independent date.
 */
package com.dortalia.dortalia.service

import java.util.Calendar
import java.util.GregorianCalendar
import java.util.Locale
import java.util.TimeZone

/**
 * Mutable date in a fixed [TimeZone] with JS `Date`-like accessors and setters,
 * backed by a [GregorianCalendar].
 */
internal class JsDate(timeMs: Long, private val zone: TimeZone) {
  private val cal: Calendar = GregorianCalendar(zone, Locale.ROOT).apply { timeInMillis = timeMs }

  val timeMs: Long
    get() = cal.timeInMillis

  val year: Int
    get() = cal.get(Calendar.YEAR)

  /** 0..11. */
  val month: Int
    get() = cal.get(Calendar.MONTH)

  /** 1..31. */
  val dayOfMonth: Int
    get() = cal.get(Calendar.DAY_OF_MONTH)

  /**
   * Rebuilds from the millisecond value, so later setters on the copy leave this instance
   * unchanged.
   */
  fun copy(): JsDate = JsDate(timeMs, zone)

  /** 0=Sun, 1=Mon, ..., 6=Sat (JS `getDay` semantics). */
  fun dayOfWeekSunday0(): Int = (cal.get(Calendar.DAY_OF_WEEK) + 6) % 7

  fun setHours(hour: Int, minute: Int, second: Int, ms: Int) {
    cal.set(Calendar.HOUR_OF_DAY, hour)
    cal.set(Calendar.MINUTE, minute)
    cal.set(Calendar.SECOND, second)
    cal.set(Calendar.MILLISECOND, ms)
  }

  fun setHour(hour: Int) {
    cal.set(Calendar.HOUR_OF_DAY, hour)
  }

  fun setMinute(minute: Int) {
    cal.set(Calendar.MINUTE, minute)
  }

  fun setSeconds(second: Int, ms: Int) {
    cal.set(Calendar.SECOND, second)
    cal.set(Calendar.MILLISECOND, ms)
  }

  fun setDate(day: Int) {
    // The calendar is lenient, so out-of-range days roll over: day 32 in January resolves to
    // February 1.
    cal.set(Calendar.DAY_OF_MONTH, day)
  }

  fun setMonth(month: Int) {
    cal.set(Calendar.MONTH, month)
  }

  fun setYear(year: Int) {
    cal.set(Calendar.YEAR, year)
  }

  /** Set the calendar's date to [year]-[month]-[day] at 00:00:00.000. */
  fun setYmd(year: Int, month: Int, day: Int) {
    // The six-argument set leaves milliseconds untouched, so they are zeroed first to get an exact
    // midnight.
    cal.set(Calendar.MILLISECOND, 0)
    cal.set(year, month, day, 0, 0, 0)
  }
}
