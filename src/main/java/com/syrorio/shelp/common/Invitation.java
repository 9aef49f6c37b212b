/*
 * Holds one support invitation: its ID, creation time, optional duration and session limits,
 * technician and group filters, share option, creator, and customer details kept as label/value
 * pairs in two parallel lists. toMessage and fromMessage write and read the fields by position in
 * one fixed order, so the two methods must change together. fromMessage also accepts messages that
 * end before the group filter and share option. The display helpers derive a name, an email guess
 * and expiry text from the details and limits, and take localised words from Language.
 */
package com.syrorio.shelp.common;

import com.syrorio.utils.message.Message;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import utils.xml.XML14Util;

public class Invitation {

	protected static final SimpleDateFormat DATE_FORMATTER = new SimpleDateFormat("yyyy/MM/dd");

	protected static final SimpleDateFormat EXPIRY_DATE_FORMATTER = new SimpleDateFormat("yyyy/MM/dd");

	protected static final SimpleDateFormat EXPIRY_TIME_FORMATTER = new SimpleDateFormat("HH:mm");

	protected static final SimpleDateFormat EXPIRY_FORMATTER = new SimpleDateFormat("yyyy/MM/dd  HH:mm");

	/**
	 * Compared by equals. getInvitationIDAsCode needs at least six characters here.
	 */
	public String invitationID = "";

	/**
	 * Milliseconds since the epoch; -1 means not set.
	 */
	public long creationTime = -1;

	/**
	 * Milliseconds after creationTime; -1 means no limit, and isExpired also ignores 0.
	 */
	public long durationLimit = -1;

	/**
	 * Remaining sessions; -1 means no limit and 0 makes isExpired return true.
	 */
	public int sessionLimit = -1;

	/**
	 * Index i here pairs with index i in customerDetailValues. addCustomerDetail appends to both
	 * lists so they stay the same length.
	 */
	public ArrayList customerDetailLabels = new ArrayList();

	public ArrayList customerDetailValues = new ArrayList();

	public String technicianFilter = null;

	public String technicianGroupFilter = null;

	public String shareOption = null;

	public int createdByID = -1;

	/**
	 * transient only leaves this out of Java serialisation; toMessage still sends it.
	 */
	public transient String createdByDisplayName = "";

	public static final String SHARE_OPTIONS_NONE = "None";

	public static final String SHARE_OPTIONS_ALL = "All";

	public static final String SHARE_OPTIONS_GROUP = "Group";

	public Invitation() {
	}

	public String getFormattedCreationTime() {
		return DATE_FORMATTER.format(new Date(creationTime));
	}

	public String toString() {
		return getName();
	}

	/**
	 * Two invitations are equal whenever their IDs match, whatever their other fields hold.
	 */
	public boolean equals(Object obj) {
		if ((obj != null) && (obj instanceof Invitation))
			return ((Invitation) obj).invitationID.equals(invitationID);
		return false;
	}

	/**
	 * Create a random Invitation. Useful for testing
	 */
	public static Invitation createRandom() {
		Invitation inv = new Invitation();
		Random rnd = new Random();
		// Eight fixed characters plus 0-999, so getInvitationIDAsCode always has six characters to
		// work with.
		inv.invitationID = new StringBuffer("abcd1234").append(rnd.nextInt(1000)).toString();
		inv.addCustomerDetail("", new StringBuffer("Alex_").append(rnd
				.nextInt(100)).toString());
		inv.addCustomerDetail("Email", "alex.sample@mail.example");
		inv.addCustomerDetail("Company", "Example Company");
		inv.setCreationTime(System.currentTimeMillis());
		inv.createdByDisplayName = new StringBuffer("Sam").append(rnd
				.nextInt(2)).toString();
		// Two hours: 1000 * 60 * 60 * 2 = 7,200,000 ms.
		inv.setDurationLimit(1000 * 60 * 60 * 2);
		return inv;
	}

	/**
	 * Field order is the wire format that fromMessage reads back by index.
	 */
	public Message toMessage() {
		Message msg = new Message();
		msg.append(createdByID);
		msg.append(createdByDisplayName);
		msg.append(invitationID);
		msg.append(creationTime);
		msg.append(durationLimit);
		msg.append(sessionLimit);
		// An optional string is written as a presence flag, then the value only when the flag is
		// true.
		if (technicianFilter != null) {
			msg.append(true);
			msg.append(technicianFilter);
		} else
			msg.append(false);
		// The pair count comes first so the reader knows how many label/value strings follow.
		msg.append(customerDetailLabels.size());
		for (int i = 0; i < customerDetailLabels.size(); i++) {
			msg.append(customerDetailLabels.get(i).toString());
			msg.append(customerDetailValues.get(i).toString());
		}

		if (technicianGroupFilter != null) {
			msg.append(true);
			msg.append(technicianGroupFilter);
		} else
			msg.append(false);

		if (shareOption != null) {
			msg.append(true);
			msg.append(shareOption);
		} else
			msg.append(false);

		return msg;
	}

	/**
	 * id is a running read index and must advance exactly as toMessage appended. An optional value
	 * takes a slot only when its flag was true.
	 */
	public static Invitation fromMessage(Message msg) {
		Invitation inv = new Invitation();
		int id = 0;
		inv.createdByID = msg.getAsInt(id++);
		inv.createdByDisplayName = msg.getAsString(id++);
		inv.invitationID = msg.getAsString(id++);
		inv.creationTime = msg.getAsLong(id++);
		inv.durationLimit = msg.getAsLong(id++);
		inv.sessionLimit = msg.getAsInt(id++);

		boolean hasFilter = msg.getAsBoolean(id++);
		if (hasFilter)
			inv.technicianFilter = msg.getAsString(id++);

		int length = msg.getAsInt(id++);
		for (int i = 0; i < length; i++) {
			inv.addCustomerDetail(msg.getAsString(id++), msg.getAsString(id++));
		}

		// A message that ends after the details leaves the group filter null, and the share option
		// is handled the same way below.
		try {
			boolean hasFilter2 = msg.getAsBoolean(id++);
			if (hasFilter2)
				inv.technicianGroupFilter = msg.getAsString(id++);
		} catch (Throwable t) {
			inv.technicianGroupFilter = null;
		}

		try {
			boolean hasShareOption = msg.getAsBoolean(id++);
			if (hasShareOption)
				inv.shareOption = msg.getAsString(id++);
		} catch (Throwable t) {
			inv.shareOption = null;
		}

		return inv;
	}

	public void addCustomerDetail(String label, String value) {
		// An empty label becomes the localised NAME text. It stays empty when the lookup returns
		// null or the key "NAME" itself.
		if (label.equals("")) {
			String str = Language.get("NAME");
			if ((str != null) && (!str.equals("NAME")))
				label = str;
		}
		customerDetailLabels.add(label);
		customerDetailValues.add(value);
	}

	public String getInvitationID() {
		return invitationID;
	}

	/**
	 * Groups the first six characters in pairs, e.g. "abcd1234" gives "ab-cd-12". Shorter IDs make
	 * substring throw StringIndexOutOfBoundsException.
	 */
	public String getInvitationIDAsCode() {
		return new StringBuffer(String.valueOf(invitationID.substring(0, 2)))
				.append("-").append(invitationID.substring(2, 4)).append("-")
				.append(invitationID.substring(4, 6)).toString();
	}

	public void setInvitationID(String invitationID) {
		this.invitationID = invitationID;
	}

	/**
	 * Get timestamp of when invitation was created in milliseconds since epoch.
	 */
	public long getCreationTime() {
		return creationTime;
	}

	/**
	 * Set creation timestamp in milliseconds since epoch.
	 */
	public void setCreationTime(long creationTime) {
		this.creationTime = creationTime;
	}

	public long getDurationLimit() {
		return durationLimit;
	}

	public void setDurationLimit(long duration) {
		durationLimit = duration;
	}

	public int getSessionLimit() {
		return sessionLimit;
	}

	public void setSessionLimit(int sessionLimit) {
		this.sessionLimit = sessionLimit;
	}

	/**
	 * Check to see if invitation has expired. Timestamp is based on local system
	 * clock
	 */
	public boolean isExpired() {
		// Example: created at 1,000,000 with a limit of 7,200,000, it is expired once the clock
		// passes 8,200,000. A session limit of 0 expires it regardless of time.
		if ((durationLimit != -1) && (durationLimit != 0)
				&& (creationTime + durationLimit < System.currentTimeMillis()))
			return true;
		if (sessionLimit == 0)
			return true;
		return false;
	}

	public String getFullDetails() {
		StringBuffer buf = new StringBuffer();
		for (int i = 0; i < customerDetailLabels.size(); i++) {
			String label = (String) customerDetailLabels.get(i);
			String value = (String) customerDetailValues.get(i);
			if (i > 0)
				buf.append(" ");
			buf.append(new StringBuffer("(").append(label).append(":").append(
					value).append(")").toString());
		}
		return buf.toString();
	}

	/**
	 * Takes the first value whose label is empty or matches the localised NAME ignoring case.
	 * Otherwise it falls back to the first detail value, then to the ID.
	 */
	public String getName() {
		for (int i = 0; i < customerDetailLabels.size(); i++) {
			String label = (String) customerDetailLabels.get(i);
			if ((label.equals("")) || (label.equalsIgnoreCase(Language.get("NAME")))) {
				return (String) customerDetailValues.get(i);
			}
		}

		if (customerDetailLabels.size() > 0) {
			return (String) customerDetailValues.get(0);
		}
		return invitationID;
	}

	/**
	 * An empty string is replaced by a fixed filter value, while null clears the filter.
	 */
	public void setTechnicianFilter(String filter) {
		if ((filter != null) && (filter.length() == 0)) {
			technicianFilter = "QuaneVikAdmin";
		} else {
			technicianFilter = filter;
		}
	}

	public String getTechnicianFilter() {
		return technicianFilter;
	}

	public boolean hasTechnicianFilter() {
		if (technicianFilter != null)
			return true;
		return false;
	}

	public void setShareOption(String shareOption) {
		this.shareOption = shareOption;
	}

	public String getShareOption() {
		return shareOption;
	}

	public void setTechnicianGroupFilter(String filter) {
		technicianGroupFilter = filter;
	}

	public String getTechnicianGroupFilter() {
		return technicianGroupFilter;
	}

	public boolean hasTechnicianGroupFilter() {
		if (technicianGroupFilter != null)
			return true;
		return false;
	}

	public int getCreatedByID() {
		return createdByID;
	}

	public void setCreatedByID(int createdByID) {
		this.createdByID = createdByID;
	}

	public String getDetailFor(String labelText) {
		for (int i = 0; i < customerDetailLabels.size(); i++) {
			String label = (String) customerDetailLabels.get(i);
			if (label.equals(labelText))
				return (String) customerDetailValues.get(i);
		}
		return "";
	}

	/**
	 * Dot-separated runs of word characters or hyphens, an @, one or more domain labels each
	 * ending in a dot, then a top-level part of two to four letters.
	 */
	private static final Pattern STRICT_EMAIL_PATTERN = Pattern
			.compile("^[\\w\\-]+(\\.[\\w\\-]+)*@([A-Za-z0-9-]+\\.)+[A-Za-z]{2,4}$");

	/**
	 * First pass returns the first trimmed value that fits the strict pattern. Second pass accepts
	 * any untrimmed value containing both '@' and '.'. Returns null when neither pass finds one.
	 */
	public String guessEmailAddress() {
		for (int i = 0; i < customerDetailValues.size(); i++) {
			String val = (String) customerDetailValues.get(i);
			if (val != null)
				val = val.trim();
			Matcher matcher = STRICT_EMAIL_PATTERN.matcher(val);
			if (matcher.find())
				return val;
		}
		// fall back to any value that looks roughly like an address
		for (int i = 0; i < customerDetailValues.size(); i++) {
			String val = (String) customerDetailValues.get(i);
			if ((val.indexOf('@') != -1) && (val.indexOf('.') != -1)) {
				return val;
			}
		}
		return null;
	}

	/**
	 * Any limit other than -1 counts, including 0.
	 */
	public boolean hasLimit() {
		if ((sessionLimit != -1) || (durationLimit != -1))
			return true;
		return false;
	}

	public String getTextualExpiry() {

		// A session limit takes precedence over a duration limit, with singular wording only for
		// exactly one session.
		if (sessionLimit != -1) {
			if (sessionLimit == 1)
				return new StringBuffer(String.valueOf(Language.DEFLANG.getString("EXPIRY_TEXT_CURRENT")))
						.append(" [").append(sessionLimit).append(
								" ").append(Language.DEFLANG.getString("SESSION")).append("]").toString();
			return new StringBuffer(String.valueOf(Language.DEFLANG.getString("EXPIRY_TEXT_CURRENT")))
					.append(" [").append(sessionLimit).append(
							" ").append(Language.DEFLANG.getString("SESSIONS")).append("]").toString();
		}
		if (durationLimit != -1) {
			long expiryTime = getDurationLimit() + getCreationTime();
			Calendar expiryDate = new GregorianCalendar();
			expiryDate.setTime(new Date(expiryTime));
			Calendar todayDate = new GregorianCalendar();
			todayDate.setTime(new Date(System.currentTimeMillis()));
			// Integer division truncates, so 49.5 hours left gives 49. Anything over 48 shows the
			// full date and time.
			long hoursFromNow = (expiryTime - System.currentTimeMillis())
					/ (1000 * 60 * 60);
			if (hoursFromNow > 48)
				return new StringBuffer(String.valueOf(Language.DEFLANG.getString("EXPIRY_TEXT_CURRENT")))
						.append(" [").append(
								EXPIRY_FORMATTER.format(new Date(expiryTime)))
						.append("]").toString();
			// Compares calendar days of the year in local time: the same day shows TODAY with the
			// time, and the next day shows TOMORROW.
			int currentDay = todayDate.get(Calendar.DAY_OF_YEAR);
			int expiryDay = expiryDate.get(Calendar.DAY_OF_YEAR);

			if (currentDay == expiryDay) {
				return new StringBuffer(String.valueOf(Language.DEFLANG.getString("EXPIRY_TEXT_CURRENT")))
						.append(" [").append(Language.DEFLANG.getString("TODAY")).append(
								" ").append(
								EXPIRY_TIME_FORMATTER
										.format(new Date(expiryTime))).append("]").toString();
			}
			if (currentDay == (expiryDay - 1)) {
				return new StringBuffer(String.valueOf(Language.DEFLANG.getString("EXPIRY_TEXT_CURRENT")))
						.append(" [").append(Language.DEFLANG.getString("TOMORROW")).append(" ").append(
								EXPIRY_TIME_FORMATTER
										.format(new Date(expiryTime))).append("]").toString();
			}
			return new StringBuffer(String.valueOf(Language.DEFLANG.getString("EXPIRY_TEXT_CURRENT")))
					.append(" [").append(
							EXPIRY_FORMATTER.format(new Date(expiryTime)))
					.append("]").toString();
		}
		// No limits at all gives an empty string.
		return "";
	}

	public String getCreatedByDisplayName() {
		return createdByDisplayName;
	}

	public void setCreatedByDisplayName(String displayName) {
		createdByDisplayName = displayName;
	}

	/**
	 * createdByDisplayName is not written. Optional elements appear only when their field is
	 * non-null.
	 */
	public String toXML() {
		StringBuffer buf = new StringBuffer();
		buf.append("<Invitation>\n");

		buf.append("\t<CreatedBy>").append(createdByID).append("</CreatedBy>\n");

		buf.append("\t<InvitationID>").append(XML14Util.escape(invitationID))
				.append("</InvitationID>\n");

		buf.append("\t<CreationTime>").append(
				XML14Util.escape(Long.toString(creationTime)))
				.append("</CreationTime>\n");

		buf.append("\t<DurationLimit>").append(
				XML14Util.escape(Long.toString(durationLimit)))
				.append("</DurationLimit>\n");

		buf.append("\t<SessionLimit>").append(
				XML14Util.escape(Integer.toString(sessionLimit)))
				.append("</SessionLimit>\n");

		if (technicianFilter != null) {
			buf.append("\t<TechnicianFilter>").append(
					XML14Util.escape(technicianFilter)).append(
					"</TechnicianFilter>\n");
		}
		if (technicianGroupFilter != null) {
			buf.append("\t<TechnicianGroupFilter>").append(
					XML14Util.escape(technicianGroupFilter)).append(
					"</TechnicianGroupFilter>\n");
		}

		if (shareOption != null) {
			buf.append(new StringBuffer("\t<ShareOption>").append(shareOption)
					.append("</ShareOption>\n").toString());
		}
		for (int i = 0; i < customerDetailLabels.size(); i++) {
			buf.append("\t<Detail>\n");
			// Appending through StringBuffer turns each element into text via String.valueOf, so a
			// null element becomes "null".
			String name = new StringBuffer().append(customerDetailLabels.get(i))
					.toString();
			String val = new StringBuffer().append(customerDetailValues.get(i))
					.toString();

			buf.append("\t\t<Label>").append(XML14Util.escape(name)).append(
					"</Label>\n");
			buf.append("\t\t<Value>").append(XML14Util.escape(val)).append(
					"</Value>\n");
			buf.append("\t</Detail>\n");

		}

		buf.append("</Invitation>");
		return buf.toString();
	}
}
