/*
 * Shared static helpers for timestamped logging, seeded random numbers, elapsed-time text, digit
 * splitting, step vectors and reusable scratch objects. Logging checks logMask and logLevel, then
 * writes to the console and to append-mode files under ByteStream.rootDir and
 * ByteStream.cacheFolder, keeping each writer open between calls. The obtain methods hand out
 * entries from fixed rotating pools that are built on first use, so a returned object is handed
 * out again after a set number of later calls. The calendar fields are filled only by
 * refreshCalendar, which formatElapsed calls before it compares dates.
 */
package engine;

import java.io.File;
import java.io.FileWriter;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;

/**
 * Utility methods for logging, random, conversions, caches.
 */
public final class GeneralUtils {
	
    /** 年份字段。 */
    public static int year;
    /** 月份字段。 */
    public static int month;
    /** 日期字段。 */
    public static int day;
    /** 小时字段。 */
    public static int hour;
    /** 分钟字段。 */
    public static int minute;
    /** 秒字段。 */
    public static int second;
    /** 毫秒字段。 */
    public static int millisecond;
	
    public static short majorVersion = 1;
    public static short minorVersion = 0;
    
	/**
	 * Bits ANDed with the level passed to logIfEnabled; with the default 4, only levels that have
	 * bit value 4 set get through.
	 */
	public static int logMask = 4;
	// bit 1: console, bit 2: file
	public static int logLevel = 3;
	
	/**
	 * Reseeded before every draw from the clock plus seedCounter, so two draws in the same
	 * millisecond still get different seeds.
	 */
	static Random random = new Random();
	static long seedCounter = 0;
	
	/**
	 * Filled by initColorTable, which sets slots 0 to 13; the remaining slots keep whatever else
	 * is stored there, zero by default.
	 */
	public static int[] colorTable = new int[20];
	
	/**
	 * Output of toDigitArray, shared by every call: digits from the front, a 99 marker after the
	 * last digit, and the digit count in the last slot.
	 */
	static int[] digitBuffer = new int[10];
	/**
	 * Paired by index with unitDivisors: (value % scaleSteps[i]) / unitDivisors[i] isolates one
	 * decimal digit, e.g. i = 6 gives (305 % 1000) / 100 = 3.
	 */
	static int[] scaleSteps = new int[] {1000000000, 100000000, 10000000, 1000000, 100000, 10000, 1000, 100, 10};
    static int[] unitDivisors = new int[] {100000000, 10000000, 1000000, 100000, 10000, 1000, 100, 10, 1};
    
    /**
     * Log lines are appended here as well as to the file only while this holds text other than the
     * initial literal.
     */
    public static String logBuffer = "";
    
	/**
	 * Opened lazily in append mode and kept open; deleteLogFile closes it and sets it to null so
	 * the next write opens a new file.
	 */
	static FileWriter logWriter = null;
	static FileWriter logWriterTwo = null;
	static FileWriter logWriterNamed = null;
	/**
	 * Name including the ".log" suffix of the file logWriterNamed has open, compared on each call
	 * to decide whether to reopen.
	 */
	private static String logWriterNamedName = null;

    /**
     * Each pool is built on first request; its index moves forward one slot per call and wraps at
     * the pool size, so callers must finish with an entry before that many more are requested.
     */
    private static StringBuffer[] stringBufferPool = null;
    private static int stringBufferIndex = 0;
    private static int[][] intArrayPool = null;
    private static int intArrayIndex = 0;
    private static Rect2[][] segmentPool10 = null;
    private static int segmentPool10Index = 0;
    private static Rect2[][] segmentPool20 = null;
    private static int segmentPool20Index = 0;
    private static Rect2[] lineSegmentPool = null;
    private static int lineSegmentPoolIndex = 0;
    private static ObjectList[] scratchBufferPool = null;
    private static int scratchBufferPoolIndex = 0;

	/**
	 * Decode a character as a décimal digit.
     *
	 * @param c Character to decode.
     *
	 * @return Value of character or -1 if invalid representation.
	 */
	public static int digitValue(char c) {
		if (c >= '0' && c <= '9') {
			return c - '0';
		}
		return -1;
	}

	public static int randomInRange(int min, int max) {
		if (min != max) {
			// The seed changes on every call, and the counter separates calls that land in the
			// same millisecond.
			random.setSeed(System.currentTimeMillis() + seedCounter++);
			// min, [0...(max + 1 - min)]
			min = min + (Math.abs(random.nextInt()) % (max + 1 - min));
		}
		return min;
	}
	
    public static long secondsSince2013() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        long seconds = 0;

        try {
            // Parsed in the default time zone; if parsing fails, the stack trace is printed and 0
            // is returned.
            Date endDate = sdf.parse("2013-01-01 00:00:00");
            long timeDifference = Calendar.getInstance().getTimeInMillis() - endDate.getTime();
            seconds = timeDifference / 1000;
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return seconds;
    }

    /**
     * Return a formatted string describing the time elapsed
     * from the given date to now.
     *
     * @return Resulting string.
     */
    public static String formatElapsed(int pYear, int pMonth, int pDay, int pHour, int pMinute, int pSecond) {
        // Loads the current time into the static fields first, so the difference is now minus the
        // given moment; pMonth must be zero-based, as Calendar.MONTH is.
        refreshCalendar();
        return formatTimeDifference(year, month, day, hour, minute, second, pYear, pMonth, pDay, pHour, pMinute, pSecond, 0);
    }

    /**
     * Return a formatted string describing the difference between two dates.
     *
     * @param future 0 = time ago, otherwise plain duration.
     *
     * @return Resulting string.
     */
    public static String formatTimeDifference(int aYear, int aMonth, int aDay, int aHour, int aMinute, int aSecond,
                                              int bYear, int bMonth, int bDay, int bHour, int bMinute, int bSecond, int future) {
        // Both calendars start at the current time, and each field is then overwritten, which
        // leaves only the given values to differ.
        Calendar calendar1 = Calendar.getInstance();
        Calendar calendar2 = Calendar.getInstance();

        calendar1.set(Calendar.YEAR, aYear);
        calendar1.set(Calendar.MONTH, aMonth);
        calendar1.set(Calendar.DATE, aDay);
        calendar1.set(Calendar.HOUR, aHour);
        calendar1.set(Calendar.MINUTE, aMinute);
        calendar1.set(Calendar.SECOND, aSecond);
        calendar1.set(Calendar.MILLISECOND, 0);

        calendar2.set(Calendar.YEAR, bYear);
        calendar2.set(Calendar.MONTH, bMonth);
        calendar2.set(Calendar.DATE, bDay);
        calendar2.set(Calendar.HOUR, bHour);
        calendar2.set(Calendar.MINUTE, bMinute);
        calendar2.set(Calendar.SECOND, bSecond);
        calendar2.set(Calendar.MILLISECOND, 0);

        long milliseconds1 = calendar1.getTime().getTime();
        long milliseconds2 = calendar2.getTime().getTime();
        // A is treated as the later moment; if B is later, every component is zero or negative,
        // and the output falls through to the zero-seconds branch.
        long diff = milliseconds1 - milliseconds2;
 
        // Splits the difference into days, hours, minutes and seconds by repeated division and
        // remainder; e.g. 90061000 ms gives 1 day, 1 hour, 1 minute, 1 second.
        long diffDays = diff / (24 * 60 * 60 * 1000);
        diff = diff % (24 * 60 * 60 * 1000);
        long diffHours = diff / (60 * 60 * 1000);
        diff = diff % (60 * 60 * 1000);
        long diffMinutes = diff / (60 * 1000);
        diff = diff % (60 * 1000);
        long diffSeconds = diff / 1000;

        StringBuffer buf = GeneralUtils.obtainStringBuffer();
        // At most the two largest units are printed (days with hours, or hours with minutes), so
        // the 90061000 ms example yields only the day and hour parts.
        if (diffDays > 0) {
            buf.append(diffDays);
            buf.append("天");
            if (diffHours > 0) {
                buf.append(diffHours);
                buf.append("小时");
            }
        } else {
            if (diffHours > 0) {
                buf.append(diffHours);
                buf.append("小时");
                if (diffMinutes > 0) {
                    buf.append(diffMinutes);
                    buf.append("分钟");
                }
            } else {
                if (diffMinutes > 0) {
                    buf.append(diffMinutes);
                    buf.append("分钟");
                } else {
                    if (diffSeconds > 0) {
                        buf.append(diffSeconds);
                        buf.append("秒");
                    } else {
                        // With a zero difference, the time-ago mode prints a single character that
                        // the suffix below completes, while the plain mode prints zero seconds.
                        if (future == 0) {
                            buf.append("当");
                        } else {
                            buf.append(0);
                            buf.append("秒");
                        }
                    }
                }
            }
        }

        if (future == 0) {
            buf.append("前");
        }

        // The text is copied before the pooled buffer is cleared, so the pool entry returns to
        // service empty.
        String out = buf.toString();
        buf.setLength(0);
        return out;
    }
    public static void logIfEnabled(int level, String msg) {
    	// Both the category mask and a nonzero output level must pass before any formatting work
    	// is done.
    	if ((logMask & level) == 0) {
    		return;
    	}
    	
    	if (logLevel == 0) {
    		return;
    	}

        Calendar calendar = Calendar.getInstance();
        // Month is shown one-based and hour uses the 24-hour field; minutes and seconds are not
        // zero-padded.
        String timeString = "[" + calendar.get(Calendar.YEAR) + "-" + (calendar.get(Calendar.MONTH) + 1) + "-" + calendar.get(Calendar.DATE) + " " + calendar.get(Calendar.HOUR_OF_DAY) + ":" + calendar.get(Calendar.MINUTE) + ":" + calendar.get(Calendar.SECOND) + "]";
    	if ((logLevel & 1) != 0) {
            System.out.println(timeString + msg);
    	}
        if ((logLevel & 2) != 0) {
        	String line = timeString + msg + "\n";
        	if (logBuffer != "") {
        		logBuffer += line;
        	}
            try {
            	// The file is created and opened once, and each later line reuses the open writer;
            	// every write is flushed, and any I/O exception is dropped without output.
            	if (logWriter == null) {
            		File file = new File(ByteStream.rootDir + File.separator + ByteStream.cacheFolder + File.separator + "cosmoslog.txt");
            		if (!file.exists()) {
            			file.createNewFile();
            		}
            		logWriter = new FileWriter(file, true);
            	}
            	logWriter.write(line);
                logWriter.flush();
            } catch (Exception e) {
            }
        }
    }
    /**
     * Unlike logIfEnabled, no mask or level is checked: each message goes to the console and to
     * its own second file.
     */
    public static void logToSecondFile(String msg) {
        Calendar calendar = Calendar.getInstance();
        String timeString = "[" + calendar.get(Calendar.YEAR) + "-" + (calendar.get(Calendar.MONTH) + 1) + "-" + calendar.get(Calendar.DATE) + " " + calendar.get(Calendar.HOUR_OF_DAY) + ":" + calendar.get(Calendar.MINUTE) + ":" + calendar.get(Calendar.SECOND) + "]";
        System.out.println(timeString + msg);
        String line = timeString + msg + "\n";
        try {
        	if (logWriterTwo == null) {
        		File file = new File(ByteStream.rootDir + File.separator + ByteStream.cacheFolder + File.separator + "cosmoslog2.txt");
        		if (!file.exists()) {
        			file.createNewFile();
        		}
        		logWriterTwo = new FileWriter(file, true);
        	}
        	logWriterTwo.write(line);
            logWriterTwo.flush();
        } catch (Exception e) {
        }
    }
    /**
     * Writes to the file only, not the console; only one named file is kept open, so switching
     * between names closes and reopens a file on every switch.
     */
    public static void logToNamedFile(String fileName, String msg) {
        Calendar calendar = Calendar.getInstance();
        String timeString = "[" + calendar.get(Calendar.YEAR) + "-" + (calendar.get(Calendar.MONTH) + 1) + "-" + calendar.get(Calendar.DATE) + " " + calendar.get(Calendar.HOUR_OF_DAY) + ":" + calendar.get(Calendar.MINUTE) + ":" + calendar.get(Calendar.SECOND) + "]";
        String line = timeString + msg + "\n";
        try {
        	// A different fileName closes the open file and opens the file for that name.
        	if (logWriterNamed != null && !(fileName + ".log").equals(logWriterNamedName)) {
        		logWriterNamed.close();
        		logWriterNamed = null;
        	}
        	if (logWriterNamed == null) {
        		File file = new File(ByteStream.rootDir + File.separator + ByteStream.cacheFolder + File.separator + fileName + ".log");
        		if (!file.exists()) {
        			file.createNewFile();
        		}
        		logWriterNamed = new FileWriter(file, true);
        		logWriterNamedName = fileName + ".log";
        	}
        	logWriterNamed.write(line);
            logWriterNamed.flush();
        } catch (Exception e) {
        }
    }
    /**
     * Fills the buffer with its own indices cast to byte (past 127 they wrap to negative) and then
     * swaps each position except the last with a random position anywhere in the array; empty and
     * one-byte buffers make no swaps.
     */
    public static void shuffleBytes(byte[] buffer) {
        int rightIndex = buffer.length - 1;
        for (int i = 0; i < buffer.length; i++) {
        	// identity permutation
        	buffer[i] = (byte)i;
        }
        // shuffle (i, i + 1, i + 2, ...)
        for (int i = 0; i < buffer.length - 1; i++) {
            int j = GeneralUtils.randomInRange(0, rightIndex);
        	int temp = buffer[i];
        	buffer[i] = buffer[j];
        	buffer[j] = (byte)temp;
        }
    }
    
    /**
     * Splits a non-negative value of up to nine digits into decimal digits; e.g. 305 yields [3, 0,
     * 5, 99, ...] with 3 in the last slot, and 0 yields [0, 99, ...] with count 1.
     */
    public static int[] toDigitArray(int value) {
        
        int count = 0;
        int threshold = 0;
        
        int[] buffer = digitBuffer;
        
        if (value == 0) {
            buffer[0] = 0;
            buffer[1] = 99;
            count = 1;
        } else {
            buffer[0] = 99;            
            count = 0;
            for (int i = 0; i < buffer.length - 1; i++) {
                // Leading zero places are skipped until the first nonzero quotient; from there on,
                // count becomes the write position and every remaining place is written.
                if (threshold == 0) {                    
                    count = value / unitDivisors[i];
                    if (count != 0) {
                        threshold = 1;
                        count = 0;
                    }
                }
                if (threshold == 1) {
                    buffer[count] = (int)(value % scaleSteps[i]);
                    buffer[count] /= unitDivisors[i];
                    count++;
                    buffer[count] = 99;
                }
            }
        }
        
        // last element contains the digit count
        buffer[buffer.length - 1] = count;

        return buffer;
    }
    
    // step from A towards B, scaled by 100
    public static int[] computeStep(int xA, int yA, int xB, int yB) {
        
        // Returns a new array of x and y steps scaled by 100 that moves along the longer axis;
        // e.g. (0,0) to (10,5) gives slope 50 and the result [100, 50].
        int[] twoPoints = new int[2];
        int distY = Math.abs(yB - yA);
        int distX = Math.abs(xB - xA);
        int slope = 0;
        
        twoPoints[0] = 0;
        twoPoints[1] = 0;
        
        if (xB - xA != 0) {
            // Integer slope times 100; for vertical pairs the dy-times-100 value keeps the slope
            // nonzero so the steep branch below handles them.
            slope = (yB - yA) * 100 / (xB - xA);
        } else {
            slope = (yB - yA) * 100;
        }
        
        if (slope != 0) {
        
            // Steep case: y moves 100 per step and x moves 10000 / slope; e.g. (0,0) to (5,10)
            // gives slope 200 and the result [50, 100], while vertical pairs give [0, plus or
            // minus 100].
            if (distX <= distY) {
                
                // distX = f(distY)
                
                if (yA < yB) {
                    twoPoints[1] = 1;
                } else if (yA > yB){
                    twoPoints[1] = -1;
                } else {
                    twoPoints[1] = 0;
                }
                twoPoints[0] = distX == 0 ? 0 : 10000 / slope * twoPoints[1];
                twoPoints[1] *= 100;
                
                return twoPoints;
            } else {
    
                // distY = f(distX)
                
                if (xA < xB) {
                    twoPoints[0] = 1;
                }
                else if (xA > xB){
                    twoPoints[0] = -1;
                }
                else {
                    twoPoints[0] = 0;
                }
                twoPoints[1] = slope * twoPoints[0];
            }
        } else {
            // A zero slope comes either from equal y values or from a shallow line whose slope
            // truncated to zero.
            if (distX == 0) {
                // both points coincide
                if (yA < yB) {
                    twoPoints[1] = 1;
                }
                else {
                    // Coincident points fall here and produce [0, -100].
                    twoPoints[1] = -1;
                }
                
                twoPoints[1] *= 100;
            
                return twoPoints;
            } else {
                if (distY != 0) {
                    // A shallow line whose slope truncated to zero gets the zero vector [0, 0].
                    return twoPoints;
                }
                // horizontal line
                if (xA < xB) {
                    twoPoints[0] = 1;
                } else {
                    twoPoints[0] = -1;
                }
            }
        }
        
        twoPoints[0] *= 100;
        
        return twoPoints;
    }
    

	/**
	 * Pick a random number below bound.
	 * 
	 * @param bound Upper limit, exclusive.
	 */
	public static int randomBelow(int bound) {
		random.setSeed(System.currentTimeMillis() + seedCounter++);
		// bound must be positive: zero throws ArithmeticException, and a positive bound gives a
		// result from 0 to bound - 1.
		return Math.abs(random.nextInt()) % bound;
	}
	
	/**
	 * Obtain a line segment from pool.
	 * 
	 * @param x0  Point components.
	 * 
	 * @return Line segment, caller should treat as immutable.
	 */
    public static Rect2 obtainLineSegment(int x0, int y0, int x1, int y1) {
    	// The segment comes from the 20-slot rotating pool, so it is overwritten once the pool
    	// wraps back to its slot.
    	Rect2 inPlace = obtainLineSegment();
    	inPlace.set(x0, y0, x1, y1); // relies on in-place usage
    	return inPlace;
    }
	
	/**
	 * Refresh fields relating to current date.
	 */
	public static void refreshCalendar() {
        Calendar calendar = Calendar.getInstance();        
        year = calendar.get(Calendar.YEAR);
        // Month is zero-based as in Calendar, and hour is the 24-hour value.
        month = calendar.get(Calendar.MONTH);
        day = calendar.get(Calendar.DATE);
        hour = calendar.get(Calendar.HOUR_OF_DAY);
        minute = calendar.get(Calendar.MINUTE);
        second = calendar.get(Calendar.SECOND);
        millisecond = calendar.get(Calendar.MILLISECOND);		
	}
	
	/**
	 * Set runtime log settings.
	 * 
	 * @param mask Bit mask of log categories to show.
	 * @param level Where should text be displayed?
	 */
	public static void setLogLevel(int mask, int level) {
		// mask is matched against the level given to logIfEnabled; level bit 1 enables console
		// output and bit 2 enables file output, and 0 disables both.
		logMask = mask;
		logLevel = level;
	}

	public static void initColorTable() {
		colorTable[0] = 0xff000000;
		colorTable[1] = 0xffffffff;
		colorTable[2] = 0xff03e48a;
		colorTable[3] = 0xfffdfd02;
		colorTable[4] = 0xff0000ff;
		colorTable[5] = 0xffffff00;
		colorTable[6] = 0xff9932cd;
		colorTable[7] = 0xff21dec7;
		colorTable[8] = 0xffffc700;
		colorTable[9] = 0xff838383;
		colorTable[10] = 0xff0dc1ff;
		colorTable[11] = 0xff9932cd;
		colorTable[12] = 0xffd9d919;
		colorTable[13] = 0xff969696;
	}

	/**
	 * Obtain a generic scratch buffer from a rotating pool.
	 * 
	 * @return Buffer to use.
	 */
	public static ObjectList obtainScratchBuffer() {
		if (scratchBufferPool == null) {
			// Five lists are created once; each request clears the next one, so a list is handed
			// out again after five further requests.
			scratchBufferPool = new ObjectList[5];
			int i = 0;
			while (i < scratchBufferPool.length) {
				scratchBufferPool[i] = new ObjectList();
				i++;
			}
		}
		ObjectList out = scratchBufferPool[scratchBufferPoolIndex++];
		out.clearAll();
		if (scratchBufferPoolIndex >= 5) {
			scratchBufferPoolIndex = 0;
		}
		return out;
	}
	
	/**
	 * Obtain string buffer.
	 * 
	 * @return Caller should call setLength(0) to reset.
	 */
	public static StringBuffer obtainStringBuffer() {
		if (stringBufferPool == null) {
			// Twenty buffers are created once; each is cleared when handed out, and the
			// twenty-first request returns the first buffer again.
			stringBufferPool = new StringBuffer[20];
			int i = 0;
			while (i < stringBufferPool.length) {
				stringBufferPool[i] = new StringBuffer();
				i++;
			}
		}
		StringBuffer out = stringBufferPool[stringBufferIndex++];
		out.setLength(0);
		if (stringBufferIndex >= 20) {
			stringBufferIndex = 0;
		}
		return out;
	}
	
	/**
	 * Obtain an int array for temporary usage.
	 */
	public static int[] obtainIntArray(int len) {
		if (intArrayPool == null) {
			intArrayPool = new int[20][];
			int i = 0;
			while (i < intArrayPool.length) {
				// Slots start with length 2 and are replaced by a longer array when a request
				// needs more, so a returned array can be longer than len.
				intArrayPool[i] = new int[2];
				i++;
			}
		}
		int[] out = intArrayPool[intArrayIndex++];
		if (out.length < len) {
			out = new int[len];
			intArrayPool[intArrayIndex - 1] = out;
		}
		int i = 0;
		// Only the first two entries are zeroed, so entries from index 2 onward can still hold
		// values from an earlier user of the same slot.
		while (i < 2) {
			out[i] = 0;
			i++;
		}
		if (intArrayIndex >= 20) {
			intArrayIndex = 0;
		}
		return out;
	}
	
	public static long nowMillis() {
		return System.currentTimeMillis();
	}
	
	/**
	 * Obtain segment array for temporary usage.
	 * Max size is 20.
	 */
	public static Rect2[] obtainSegmentArray(int len) {
		// Only len 10 and len 20 are served, and any other value returns null. The len-10 pool
		// holds 10-slot arrays.
		if (len == 10) {
			if (segmentPool10 == null) {
				// Twenty arrays per size; each request nulls every slot of the returned array
				// before handing it out.
				segmentPool10 = new Rect2[20][];
				int i = 0;
				while (i < segmentPool10.length) {
					segmentPool10[i] = new Rect2[10];
					i++;
				}
			}
			Rect2[] out = segmentPool10[segmentPool10Index++];
			int i = 0;
			while (i < 10) {
				out[i] = null;
				i++;
			}
			if (segmentPool10Index >= 20) {
				segmentPool10Index = 0;
			}
			return out;
		} else if (len == 20) {
			if (segmentPool20 == null) {
				segmentPool20 = new Rect2[20][];
				int i = 0;
				while (i < segmentPool20.length) {
					segmentPool20[i] = new Rect2[20];
					i++;
				}
			}
			Rect2[] out = segmentPool20[segmentPool20Index++];
			int i = 0;
			while (i < 20) {
				out[i] = null;
				i++;
			}
			if (segmentPool20Index >= 20) {
				segmentPool20Index = 0;
			}
			return out;
		}
		return null;
	}
	/**
	 * Obtain a line segment.
	 */
	public static Rect2 obtainLineSegment() {
		if (lineSegmentPool == null) {
			lineSegmentPool = new Rect2[20];
			int i = 0;
			while (i < lineSegmentPool.length) {
				lineSegmentPool[i] = new Rect2();
				i++;
			}
		}
		Rect2 out = lineSegmentPool[lineSegmentPoolIndex++];
		// Resets the pooled segment to zero bounds, so a caller that sets nothing gets an empty
		// segment rather than an earlier caller's data.
		out.setBounds(0, 0, 0, 0);
		if (lineSegmentPoolIndex >= 20) {
			lineSegmentPoolIndex = 0;
		}
		return out;
	}

	public static String readLogFile() {
		String body = "";
		// Reads the cache file log.txt, which differs from the cosmoslog.txt file that
		// logIfEnabled writes.
		ByteStream cache = ByteStream.openCacheFile("log.txt");
        if (cache != null) {
			while (cache.position < cache.length) {
				// Each record is an int byte length followed by that many UTF-8 bytes, and records
				// are joined with nothing between them until the read position reaches the end.
				int length = cache.readInt();
				byte[] buffer = cache.readBytes(length);
				try {
					String line = new String(buffer, "UTF-8");
					body += line;
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
        } else {
        	// If the cache file cannot be opened, a fixed placeholder text is returned in place of
        	// log contents.
        	body = "无";
        }
        return body;
	}

	public static void deleteLogFile() {
		// The writer is closed before deletion, and close errors are ignored.
		if (logWriter != null) {
			try {
				logWriter.close();
			} catch (Exception e) {
			}
		}
		File file = new File(ByteStream.rootDir + File.separator + ByteStream.cacheFolder + File.separator + "cosmoslog.txt");
    	if (file.exists()) {
    		file.delete();
    	}
    	// Clearing the reference makes the next logIfEnabled file write create the file again and
    	// open a new writer.
    	logWriter = null;
	}
	
	public static String encodedKeyA = "c2jDu,W";

	public static String encodedKeyB = "K,aY9???3\u8e59???K,aY9???3\u8e59MI/*\u8638\u9498KeY2???\u5fce\u7c2c\u69ab\u6b0f\u60b7?\u70b5\u8638\u9498KeY2?????";

}
