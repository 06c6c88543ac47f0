/*
 * Date comparison, arithmetic and localized formatting helpers built on java.util.Date's
 * local-time getters. Display strings come from the DateFormat enum, whose constants lazily build
 * one shared SimpleDateFormat each from a pattern text (GOTextManager) or a literal, with the
 * locale from GOLocaleManager; formatDate(String) does the same through a pattern-keyed map. Those
 * formatters and the StringBuilder used by formatWith are static and reused across calls, and
 * flushFormatters drops every formatter so the next use rebuilds it. The relative-time methods
 * measure the distance to the current clock and pick a unit or pattern by comparing it with the
 * Time constants.
 */
package com.allevan.android.goevent.gcframework.util;

import android.content.Context;

import com.allevan.android.goevent.goframework.manager.GOLocaleManager;
import com.allevan.android.goevent.goframework.manager.GOTextManager;
import com.allevan.android.goevent.goframework.util.Time;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

public class GCDateUtils {
	private GCDateUtils() {
	}

	/**
	 * Compares the local-time year; a null on either side returns false, and the finer checks
	 * below inherit that by chaining through this one.
	 */
	public static boolean isSameYear(Date date1, Date date2) {
		if (date1 == null || date2 == null) return false;
		return date1.getYear() == date2.getYear();
	}

	public static boolean isSameMonth(Date date1, Date date2) {
		if (!isSameYear(date1, date2)) return false;
		return date1.getMonth() == date2.getMonth();
	}

	public static boolean isSameDay(Date date1, Date date2) {
		if (!isSameMonth(date1, date2)) return false;
		return date1.getDate() == date2.getDate();
	}

	/**
	 * Each finer check first requires all coarser fields to match, so equal hours on different
	 * days still return false.
	 */
	public static boolean isSameHour(Date date1, Date date2) {
		if (!isSameDay(date1, date2)) return false;
		return date1.getHours() == date2.getHours();
	}

	/**
	 * Keeps the time-of-day fields but resets year and month to the calendar's cleared defaults
	 * and the day to 1, so dates on different days at the same clock time give the same value;
	 * with a UTC default zone, 10:30:00 gives 37,800,000.
	 */
	public static long getDayMilliseconds(Date date) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		cal.clear(Calendar.YEAR);
		cal.clear(Calendar.MONTH);
		cal.set(Calendar.DAY_OF_MONTH, 1);
		return cal.getTimeInMillis();
	}

	/**
	 * Takes year, month and day from datePart and hour, minute and second from timePart in local
	 * time; milliseconds become zero, and a null argument throws NullPointerException.
	 */
	public static Date datetimeWithDateAndTime(Date datePart, Date timePart) {
		return new Date(datePart.getYear(), datePart.getMonth(), datePart.getDate(), timePart.getHours(), timePart.getMinutes(), timePart.getSeconds());
	}

	/**
	 * Shared by every formatWith call; each branch clears it with setLength(0) before appending.
	 */
	private static final StringBuilder builder = new StringBuilder();

	/**
	 * Same as the six-argument form with no reference day, so the start's date part is never left
	 * out.
	 */
	public static String formatWith (Context context, Date startDate, Date startTime, Date endDate, Date endTime) {
		return formatWith(context, startDate, startTime, endDate, endTime, null);
	}

	/**
	 * Returns null when startDate is null. When refDate falls on startDate's day, the start's date
	 * part is left out and only its time shows; with no start time either, a single-day range
	 * becomes the empty string. A null startTime leaves endTime unused in every branch.
	 */
	public static String formatWith (Context context, Date startDate, Date startTime, Date endDate, Date endTime, Date refDate) {
		String formatted = null;
		if (startDate == null) return formatted;

		boolean startDateIsSameAsRef = refDate != null ? isSameDay(startDate, refDate) : false;

		String startText;
		String endText;

		if (endDate != null) {
			if (startDateIsSameAsRef) {
				if (startTime != null) {
					if (endTime != null) {
						Date startDateTime = GCDateUtils.datetimeWithDateAndTime(startDate, startTime);
						Date endDateTime = GCDateUtils.datetimeWithDateAndTime(endDate, endTime);
						startText = formatDate(context, GCDateUtils.DateFormat.HHmm, startTime);
						builder.setLength(0);
						builder.append(startText);
						builder.append(" - ");
						// Measured on the combined date-times: a span over Time.GD_DAY prints the
						// end's weekday, date and time, otherwise only the end time; e.g. a span
						// of 1.5 GD_DAY prints the full end, a span of 0.5 GD_DAY just the end
						// time.
						long interval = Math.abs(startDateTime.getTime() - endDateTime.getTime());
						if (interval > Time.GD_DAY) {
							builder.append(formatDate(context, GCDateUtils.DateFormat.EEdMMMMHHmm, endDateTime));
						} else {
							builder.append(formatDate(context, GCDateUtils.DateFormat.HHmm, endTime));
						}
						formatted = builder.toString();
					} else {
						// Without an end time, a same-day end adds nothing and only the start time
						// is shown.
						if (GCDateUtils.isSameDay(startDate, endDate)) {
							formatted = formatDate(context, GCDateUtils.DateFormat.HHmm, startTime);
						} else {
							startText = formatDate(context, GCDateUtils.DateFormat.HHmm, startTime);
							endText = formatDate(context, GCDateUtils.DateFormat.EEEdMMMM, endDate);
							builder.setLength(0);
							builder.append(startText);
							builder.append(" - ");	
							builder.append(endText);
							formatted = builder.toString();
						}
					}
				} else {
					// A start on the reference day with no times and a same-day end leaves nothing
					// to show.
					if (GCDateUtils.isSameDay(startDate, endDate)) {
						formatted = "";
					} else {
						startText = formatDate(context, GCDateUtils.DateFormat.EEEdMMMM, startDate);
						endText = formatDate(context, GCDateUtils.DateFormat.EEEdMMMM, endDate);
						builder.setLength(0);
						builder.append(startText);
						builder.append(" - ");
						builder.append(endText);
						formatted = builder.toString();
					}
				}
			} else {
				// The start is not on the reference day, so it always carries its weekday and
				// date.
				if (startTime != null) {
					if (endTime != null) {
						Date startDateTime = GCDateUtils.datetimeWithDateAndTime(startDate, startTime);
						Date endDateTime = GCDateUtils.datetimeWithDateAndTime(endDate, endTime);
						startText = formatDate(context, GCDateUtils.DateFormat.EEdMMMMHHmm, startDateTime);
						builder.setLength(0);
						builder.append(startText);
						builder.append(" - ");
						long interval = Math.abs(startDateTime.getTime() - endDateTime.getTime());
						if (interval > Time.GD_DAY) {
							builder.append(formatDate(context, GCDateUtils.DateFormat.EEdMMMMHHmm, endDateTime));
						} else {
							builder.append(formatDate(context, GCDateUtils.DateFormat.HHmm, endTime));
						}
						formatted = builder.toString();
					} else {
						Date startDateTime = GCDateUtils.datetimeWithDateAndTime(startDate, startTime);
						if (GCDateUtils.isSameDay(startDate, endDate)) {
							formatted = formatDate(context, GCDateUtils.DateFormat.EEdMMMMHHmm, startDateTime);
						} else {
							startText = formatDate(context, GCDateUtils.DateFormat.EEdMMMMHHmm, startDateTime);
							endText = formatDate(context, GCDateUtils.DateFormat.EEEdMMMM, endDate);
							builder.setLength(0);
							builder.append(startText);
							builder.append(" - ");
							builder.append(endText);
							formatted = builder.toString();
						}
					}
				} else {
					if (GCDateUtils.isSameDay(startDate, endDate)) {
						formatted = formatDate(context, GCDateUtils.DateFormat.EEEdMMMM, startDate);
					} else {
						startText = formatDate(context, GCDateUtils.DateFormat.EEEdMMMM, startDate);
						endText = formatDate(context, GCDateUtils.DateFormat.EEEdMMMM, endDate);
						builder.setLength(0);
						builder.append(startText);
						builder.append(" - ");
						builder.append(endText);
						formatted = builder.toString();
					}
				}
			}
		} else {
			// No end date: a single point, printed with the same date-omission rule as ranges.
			if (startDateIsSameAsRef) {
				if (startTime != null) {
					formatted = formatDate(context, GCDateUtils.DateFormat.HHmm, startTime);
				} else {
					formatted = "";
				}
			} else {
				if (startTime != null) {
					Date dateTime = GCDateUtils.datetimeWithDateAndTime(startDate, startTime);
					formatted = formatDate(context, GCDateUtils.DateFormat.EEdMMMMHHmm, dateTime);
				} else {
					formatted = formatDate(context, GCDateUtils.DateFormat.EEEdMMMM, startDate);
				}
			}
		}

		return formatted;
	}

	/**
	 * Adds days times GD_DAY milliseconds in long arithmetic; negative counts move backwards.
	 */
	public static Date dateByAddingDays(Date date, long days) {
		return new Date(date.getTime() + (Time.GD_DAY * days));
	}

	public static Date dateByAddingHours(Date date, long hours) {
		return new Date(date.getTime() + (Time.GD_HOUR * hours));
	}

	/**
	 * Positive for future dates, negative for past ones; a null date throws NullPointerException.
	 */
	public static long intervalFromNow(Date date) {
		return date.getTime() - System.currentTimeMillis();
	}

	/**
	 * Counts down to a future date in the largest unit that fits, rounding up: a gap above GD_DAY
	 * is days, above 100 GD_MINUTE is hours, any other positive gap is minutes. E.g. 1.2 GD_DAY
	 * gives 2 days, and 90 GD_MINUTE stays in minutes as 90. Now or a past date gives text 50209.
	 * The count is passed to getStringQuantity twice.
	 */
	public static String whatsonRelativeIntervalFromNow(Context ctx, Date date) {
		String text = null;

		long interval = intervalFromNow(date);

		if (interval > Time.GD_DAY) {
			int nDays = (int) Math.ceil(interval / (double)Time.GD_DAY);
			text = GOTextManager.from(ctx).getStringQuantity(20004, nDays, nDays);
		} else if (interval > 100 * Time.GD_MINUTE) {
			int nHours = (int) Math.ceil(interval / (double)Time.GD_HOUR);
			text = GOTextManager.from(ctx).getStringQuantity(20005, nHours, nHours);
		} else if (interval > 0) {
			int nMinutes = (int) Math.ceil(interval / (double)Time.GD_MINUTE);
			text = GOTextManager.from(ctx).getStringQuantity(20006, nMinutes, nMinutes);
		} else {
			text = GOTextManager.from(ctx).getString(50209);
		}
		return text;
	}

	/**
	 * Negates the interval so a past date gives a positive age, then rounds minutes up; ages under
	 * one GD_MINUTE use text 106521 and others 106522, both formatted with the minute count. E.g.
	 * half a GD_MINUTE ago rounds to 1 with 106521, and 2.5 GD_MINUTE ago gives 3 with 106522; a
	 * future date has a negative age and also takes 106521.
	 */
	public static String friendFinderLastLocationIntervalFromNow(Context ctx, Date date) {
		String text = null;

		long interval = -intervalFromNow(date);
		int nMinutes = (int) Math.ceil(interval / (double)Time.GD_MINUTE);
		if (interval < Time.GD_MINUTE) text = String.format(GOTextManager.from(ctx).getString(106521), nMinutes);
		else text = String.format(GOTextManager.from(ctx).getString(106522), nMinutes);

		return text;
	}

	/**
	 * Uses the absolute gap, so past and future dates read alike: seconds below GD_MINUTE, minutes
	 * below GD_HOUR, hours below GD_DAY, each rounded up, and a full EEdMMMMHHmm date from GD_DAY
	 * on; e.g. 1.5 GD_HOUR gives 2 hours.
	 */
	public static String relativeTime(Context ctx, Date date) {
		String text = null;

		long interval = Math.abs(intervalFromNow(date));

		if (interval < Time.GD_MINUTE) {
			int nSeconds = (int) Math.ceil(interval / (double)Time.GD_SECOND);
			text = GOTextManager.from(ctx).getStringQuantity(20012, nSeconds, nSeconds);
		} else if (interval < Time.GD_HOUR) {
			int nMinutes = (int) Math.ceil(interval / (double)Time.GD_MINUTE);
			text = GOTextManager.from(ctx).getStringQuantity(20013, nMinutes, nMinutes);
		} else if (interval < Time.GD_DAY) {
			int nHours = (int) Math.ceil(interval / (double)Time.GD_HOUR);
			text = GOTextManager.from(ctx).getStringQuantity(20014, nHours, nHours);
		} else {
			text = formatDate(ctx, GCDateUtils.DateFormat.EEdMMMMHHmm, date);
		}
		return text;
	}

	/**
	 * A date less than GD_DAY before now shows only its time, and so does every future date, since
	 * difference is then negative; a date from GD_DAY to 5 GD_DAY ago shows its weekday name;
	 * anything older shows day, month and year.
	 */
	public static String twitterTime(Context ctx, Date date) {
		String text = null;
		long interval = Math.abs(intervalFromNow(date));
		Date now = new Date();

		long difference = now.getTime() - date.getTime();
		if (difference < Time.GD_DAY) {
			text = formatDate(ctx, GCDateUtils.DateFormat.HHmm, date);
		} else if (interval <= 5 * Time.GD_DAY) {
			text = formatDate(ctx, GCDateUtils.DateFormat.EEEEEEEE, date);
		} else {
			text = formatDate(ctx, GCDateUtils.DateFormat.dMMMMyyyy, date);
		}

		return text;
	}

	/**
	 * Each is built lazily by its matching DateFormat constant and kept until flushFormatters;
	 * null means not built yet.
	 */
	private static SimpleDateFormat fullDateFormat = null;
	private static SimpleDateFormat weekdayDateFormat = null;
	private static SimpleDateFormat shortWeekdayDayFormat = null;
	private static SimpleDateFormat dayMonthFormat = null;
	private static SimpleDateFormat timeFormat = null;
	private static SimpleDateFormat dayMonthTimeFormat = null;
	private static SimpleDateFormat fullDateTimeFormat = null;
	private static SimpleDateFormat weekdayDayShortMonthFormat = null;
	private static SimpleDateFormat monthNameFormat = null;
	private static SimpleDateFormat shortMonthFormat = null;
	private static SimpleDateFormat dayOfMonthFormat = null;
	private static SimpleDateFormat fullWeekdayFormat = null;
	private static SimpleDateFormat shortWeekdayFormat = null;
	private static SimpleDateFormat longDateFormat = null;
	private static SimpleDateFormat hourFormat = null;
	private static SimpleDateFormat monthDayFormat = null;
	private static SimpleDateFormat weekdayFormat = null;

	/**
	 * Formatters for arbitrary patterns passed to formatDate(String), keyed by the pattern string.
	 */
	private static HashMap<String, SimpleDateFormat> formatterCache = new HashMap<String, SimpleDateFormat>();

	/**
	 * Resetting every field and the map makes the next format call rebuild its formatter with the
	 * locale and pattern texts current at that time.
	 */
	public static void flushFormatters() {
		fullDateFormat = null;
		weekdayDateFormat = null;
		weekdayDayShortMonthFormat = null;
		shortWeekdayDayFormat = null;
		timeFormat = null;
		dayMonthTimeFormat = null;
		fullDateTimeFormat = null;
		dayMonthFormat = null;
		monthNameFormat = null;
		shortMonthFormat = null;
		dayOfMonthFormat = null;
		fullWeekdayFormat = null;
		shortWeekdayFormat = null;
		longDateFormat = null;
		hourFormat = null;
		monthDayFormat = null;
		weekdayFormat = null;
		formatterCache.clear();
	}

	/**
	 * Delegates to the constant's own cached formatter; returns null if that constant's build or
	 * format threw.
	 */
	public static String formatDate(Context ctx, GCDateUtils.DateFormat format, Date date) {
		return format.format(ctx, date);
	}

	/**
	 * Builds and caches a formatter the first time a pattern is used. Any exception, such as an
	 * invalid pattern or a null date, returns null. An invalid pattern is never stored in the map
	 * because the constructor throws before put, so it fails again on every call.
	 */
	public static String formatDate(Context ctx, String format, Date date) {
		SimpleDateFormat dateFormat = formatterCache.get(format);
		try {
			if (dateFormat == null) {
				dateFormat = new SimpleDateFormat(format, GOLocaleManager.from(ctx).getLocale());
				formatterCache.put(format, dateFormat);
			}
			return dateFormat.format(date);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Each constant builds its formatter on its first call from a pattern text id or a literal
	 * pattern plus the current locale, stores it in its own static field, and swallows any
	 * exception by returning null. A failed build leaves the field null, so the next call tries
	 * again.
	 */
	public static enum DateFormat {
		EEEEdMMMyyyy {
			@Override
			String format (Context ctx, Date date) {
				String formatted = null;
				try {
					if (fullDateFormat == null) {
						fullDateFormat = new SimpleDateFormat(GOTextManager.from(ctx).getString(10001), GOLocaleManager.from(ctx).getLocale());
					}
					formatted = fullDateFormat.format(date);
				} catch (Exception e) {
				}
				return formatted;
			}
		},
		EEEdMMMM {
			@Override
			String format (Context ctx, Date date) {
				String formatted = null;
				try {
					if (weekdayDateFormat == null) {
						weekdayDateFormat = new SimpleDateFormat(GOTextManager.from(ctx).getString(10002), GOLocaleManager.from(ctx).getLocale());
					}
					formatted = weekdayDateFormat.format(date);
				} catch (Exception e) {
				}
				return formatted;
			}
		},
		EEEdMMM {
			@Override
			String format (Context ctx, Date date) {
				String formatted = null;
				try {
					if (weekdayDayShortMonthFormat == null) {
						weekdayDayShortMonthFormat = new SimpleDateFormat(GOTextManager.from(ctx).getString(10014), GOLocaleManager.from(ctx).getLocale());
					}
					formatted = weekdayDayShortMonthFormat.format(date);
				} catch (Exception e) {
				}
				return formatted;
			}
		},
		MMMM {
			@Override
			String format (Context ctx, Date date) {
				String formatted = null;
				try {
					if (monthNameFormat == null) {
						// A literal pattern, so this constant depends only on the locale and not
						// on the text manager; EEEEEEEE, EE and d work the same way.
						monthNameFormat = new SimpleDateFormat("MMMM", GOLocaleManager.from(ctx).getLocale());
					}
					formatted = monthNameFormat.format(date);
				} catch (Exception e) {
				}
				return formatted;
			}
		},
		MMM {
			@Override
			String format (Context ctx, Date date) {
				String formatted = null;
				try {
					if (shortMonthFormat == null) {
						shortMonthFormat = new SimpleDateFormat("MMM", GOLocaleManager.from(ctx).getLocale());
					}
					formatted = shortMonthFormat.format(date);
				} catch (Exception e) {
				}
				return formatted;
			}
		},
		EEd {
			@Override
			String format (Context ctx, Date date) {
				String formatted = null;
				try {
					if (shortWeekdayDayFormat == null) {
						shortWeekdayDayFormat = new SimpleDateFormat(GOTextManager.from(ctx).getString(10003), GOLocaleManager.from(ctx).getLocale());
					}
					formatted = shortWeekdayDayFormat.format(date);
				} catch (Exception e) {
				}
				return formatted;
			}
		},
		dMMM {
			@Override
			String format (Context ctx, Date date) {
				String formatted = null;
				try {
					if (dayMonthFormat == null) {
						dayMonthFormat = new SimpleDateFormat(GOTextManager.from(ctx).getString(10011), GOLocaleManager.from(ctx).getLocale());
					}
					formatted = dayMonthFormat.format(date);
				} catch (Exception e) {
				}
				return formatted;
			}
		},
		EEEEdMMMMyyyyHHmm {
			@Override
			String format (Context ctx, Date date) {
				String formatted = null;
				try {
					if (fullDateTimeFormat == null) {
						fullDateTimeFormat = new SimpleDateFormat(GOTextManager.from(ctx).getString(10005), GOLocaleManager.from(ctx).getLocale());
					}
					formatted = fullDateTimeFormat.format(date);
				} catch (Exception e) {
				}
				return formatted;
			}
		},
		EEdMMMMHHmm {
			@Override
			String format (Context ctx, Date date) {
				String formatted = null;
				try {
					if (dayMonthTimeFormat == null) {
						dayMonthTimeFormat = new SimpleDateFormat(GOTextManager.from(ctx).getString(10006), GOLocaleManager.from(ctx).getLocale());
					}
					formatted = dayMonthTimeFormat.format(date);
				} catch (Exception e) {
				}
				return formatted;
			}
		},
		HHmm {
			@Override
			String format (Context ctx, Date date) {
				String formatted = null;
				try {
					if (timeFormat == null) {
						timeFormat = new SimpleDateFormat(GOTextManager.from(ctx).getString(10004), GOLocaleManager.from(ctx).getLocale());
					}
					formatted = timeFormat.format(date);
				} catch (Exception e) {
				}
				return formatted;
			}
		},
		EEEEEEEE {
			@Override
			String format (Context ctx, Date date) {
				String formatted = null;
				try {
					if (fullWeekdayFormat == null) {
						fullWeekdayFormat = new SimpleDateFormat("EEEEEEEE", GOLocaleManager.from(ctx).getLocale());
					}
					formatted = fullWeekdayFormat.format(date);
				} catch (Exception e) {
				}
				return formatted;
			}
		},
		EE {
			@Override
			String format (Context ctx, Date date) {
				String formatted = null;
				try {
					if (shortWeekdayFormat == null) {
						shortWeekdayFormat = new SimpleDateFormat("EE", GOLocaleManager.from(ctx).getLocale());
					}
					formatted = shortWeekdayFormat.format(date);
				} catch (Exception e) {
				}
				return formatted;
			}
		},
		d {
			@Override
			String format (Context ctx, Date date) {
				String formatted = null;
				try {
					if (dayOfMonthFormat == null) {
						dayOfMonthFormat = new SimpleDateFormat("d", GOLocaleManager.from(ctx).getLocale());
					}
					formatted = dayOfMonthFormat.format(date);
				} catch (Exception e) {
				}
				return formatted;
			}
		},
		dMMMMyyyy {
			@Override
			String format (Context ctx, Date date) {
				String formatted = null;
				try {
					if (longDateFormat == null) {
						longDateFormat = new SimpleDateFormat(GOTextManager.from(ctx).getString(10010), GOLocaleManager.from(ctx).getLocale());
					}
					formatted = longDateFormat.format(date);
				} catch (Exception e) {
				}
				return formatted;
			}
		},
		HHh {
			@Override
			String format (Context ctx, Date date) {
				String formatted = null;
				try {
					if (hourFormat == null) {
						hourFormat = new SimpleDateFormat(GOTextManager.from(ctx).getString(10012), GOLocaleManager.from(ctx).getLocale());
					}
					formatted = hourFormat.format(date);
				} catch (Exception e) {
				}
				return formatted;
			}
		},
		MMMdd {
			@Override
			String format (Context ctx, Date date) {
				String formatted = null;
				try {
					if (monthDayFormat == null) {
						monthDayFormat = new SimpleDateFormat(GOTextManager.from(ctx).getString(10015), GOLocaleManager.from(ctx).getLocale());
					}
					formatted = monthDayFormat.format(date);
				} catch (Exception e) {
				}
				return formatted;
			}
		},
		EEE {
			@Override
			String format (Context ctx, Date date) {
				String formatted = null;
				try {
					if (weekdayFormat == null) {
						// Uses its own field, so building or flushing EE or EEEEEEEE leaves this
						// formatter untouched.
						weekdayFormat = new SimpleDateFormat(GOTextManager.from(ctx).getString(10016), GOLocaleManager.from(ctx).getLocale());
					}
					formatted = weekdayFormat.format(date);
				} catch (Exception e) {
				}
				return formatted;
			}
		};
		
		/**
		 * Package-private, so callers outside this package reach it only through
		 * formatDate(Context, DateFormat, Date).
		 */
		abstract String format (Context ctx, Date date);
	}
}
