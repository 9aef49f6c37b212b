/*
 * Builds Invitations, sends them through the byte form of a Message and back and through XML, and
 * compares their fields; it also checks how expiry and session limits decide isExpired and the
 * expiry text. The helpers chain: full gives an instance with every field set, throughBytes
 * serialises a Message and rebuilds an Invitation from it, fields flattens the fields to one
 * string for comparison, and parse with text reads single elements from the XML.
 */
package com.syrorio.shelp.common;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

import com.syrorio.utils.message.Message;
import com.syrorio.utils.message.MessageUtils;

public class InvitationTest {

	static Invitation full() {
		Invitation inv = new Invitation();
		// Quotes, an apostrophe, an ampersand and angle brackets in the ID test escaping in the
		// XML form.
		inv.setInvitationID("ab<c&d>'12\"");
		inv.setCreatedByID(7);
		inv.setCreatedByDisplayName("Sam");
		inv.setCreationTime(1700000000000L);
		inv.setDurationLimit(2 * 60 * 60 * 1000);
		inv.setSessionLimit(3);
		inv.setTechnicianFilter("tech <1>");
		inv.setTechnicianGroupFilter("Group & Co");
		inv.setShareOption(Invitation.SHARE_OPTIONS_GROUP);
		// An empty label is kept, so the cut message below still yields the labels as "[, Email]".
		inv.addCustomerDetail("", "Alex");
		inv.addCustomerDetail("Email", "alex@mail.example");
		return inv;
	}

	static String fields(Invitation i) {
		// Joining every field into one string lets a single assertEquals report all differences at
		// once.
		return i.createdByID + "|" + i.createdByDisplayName + "|" + i.invitationID + "|" + i.creationTime + "|" + i.durationLimit
				+ "|" + i.sessionLimit + "|" + i.technicianFilter + "|" + i.technicianGroupFilter + "|" + i.shareOption + "|"
				+ i.customerDetailLabels + "|" + i.customerDetailValues;
	}

	static Invitation throughBytes(Message m) {
		return Invitation.fromMessage(MessageUtils.bytesToMessage(MessageUtils.messageToBytes(m)));
	}

	static Document parse(String xml) throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes("UTF-8")));
	}

	static String text(Document d, String tag) {
		NodeList l = d.getElementsByTagName(tag);
		// Returns the text of the first element with the tag, or null when the XML has none, as
		// for an unset filter.
		return l.getLength() == 0 ? null : l.item(0).getTextContent();
	}

	@Test
	public void messageAndXmlFormsRoundTrip() throws Exception {
		Invitation inv = full();
		assertEquals(fields(inv), fields(throughBytes(inv.toMessage())));

		Invitation bare = new Invitation();
		bare.setInvitationID("xyz789");
		assertEquals(fields(bare), fields(throughBytes(bare.toMessage())));
		assertNull(throughBytes(bare.toMessage()).technicianFilter);

		// a message of an older sender ends before the group filter and the share option
		Message old = full().toMessage();
		Message cut = new Message();
		// Copies all but the final four entries, re-appending each by its boxed type so the typed
		// append overloads write the same kinds of values.
		for (int i = 0; i < old.length() - 4; i++) {
			Object v = old.get(i);
			if (v instanceof Integer) cut.append(((Integer) v).intValue());
			else if (v instanceof Long) cut.append(((Long) v).longValue());
			else if (v instanceof Boolean) cut.append(((Boolean) v).booleanValue());
			else cut.append((String) v);
		}
		Invitation fromOld = throughBytes(cut);
		assertEquals("tech <1>", fromOld.technicianFilter);
		assertEquals("[, Email]", fromOld.customerDetailLabels.toString());
		assertNull(fromOld.technicianGroupFilter);
		assertNull(fromOld.shareOption);

		Document d = parse(inv.toXML());
		assertEquals("Invitation", d.getDocumentElement().getTagName());
		assertEquals("7", text(d, "CreatedBy"));
		assertEquals(inv.invitationID, text(d, "InvitationID"));
		assertEquals("1700000000000", text(d, "CreationTime"));
		// 2 h × 60 min × 60 s × 1000 ms gives 7200000.
		assertEquals("7200000", text(d, "DurationLimit"));
		assertEquals("3", text(d, "SessionLimit"));
		assertEquals("tech <1>", text(d, "TechnicianFilter"));
		assertEquals("Group & Co", text(d, "TechnicianGroupFilter"));
		assertEquals("Group", text(d, "ShareOption"));
		NodeList labels = d.getElementsByTagName("Label"), values = d.getElementsByTagName("Value");
		assertEquals(2, labels.getLength());
		assertEquals("Email alex@mail.example", labels.item(1).getTextContent() + " " + values.item(1).getTextContent());
		assertNull(text(parse(bare.toXML()), "TechnicianFilter"));
	}

	@Test
	public void expiryAndSessionLimits() {
		Invitation inv = new Invitation();
		assertFalse(inv.isExpired());
		assertFalse(inv.hasLimit());
		assertEquals("", inv.getTextualExpiry());

		long now = System.currentTimeMillis();
		// Created 3 h ago with a 2 h limit, the invitation ran out 1 h ago.
		inv.setCreationTime(now - 3 * 3600000L);
		inv.setDurationLimit(2 * 3600000L);
		assertTrue(inv.isExpired());
		inv.setDurationLimit(0);
		assertFalse("a duration of 0 is no limit", inv.isExpired());
		inv.setCreationTime(now - 1000);
		// The expiry lands at now, on the same day, so the text shows TODAY and only the hour and
		// minute.
		inv.setDurationLimit(1000);
		assertEquals("EXPIRY_TEXT_CURRENT [TODAY " + new SimpleDateFormat("HH:mm").format(new Date(now)) + "]",
				inv.getTextualExpiry());
		inv.setCreationTime(now);
		// An expiry 72 h ahead falls on another day, so the full date format is used.
		inv.setDurationLimit(72 * 3600000L);
		assertFalse(inv.isExpired());
		assertEquals("EXPIRY_TEXT_CURRENT [" + new SimpleDateFormat("yyyy/MM/dd  HH:mm").format(new Date(now + 72 * 3600000L)) + "]",
				inv.getTextualExpiry());

		// a session limit is shown before a duration; 0 sessions left is expired
		inv.setSessionLimit(1);
		assertEquals("EXPIRY_TEXT_CURRENT [1 SESSION]", inv.getTextualExpiry());
		inv.setSessionLimit(2);
		assertEquals("EXPIRY_TEXT_CURRENT [2 SESSIONS]", inv.getTextualExpiry());
		assertFalse(inv.isExpired());
		inv.setSessionLimit(0);
		assertTrue(inv.isExpired());
		assertTrue(inv.hasLimit());
	}
}
