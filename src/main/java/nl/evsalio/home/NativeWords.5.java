package nl.evsalio.home;

/**
 * Holds the built-in Arabic wording for interface phrases, keyed by their exact English text. The
 * lookup is private, so it can only be used from inside this class.
 */
final class NativeWords {

    /** Arabic text for an English interface phrase; unknown phrases come back unchanged. */
    private static String ar(String english) {
        // Matching is on the whole string, exact and case-sensitive, so "inbox", "Inbox " or
        // "Inbox." all miss and come back unchanged. A null argument throws NullPointerException
        // here, because equals is called on the argument itself. Each call tests the phrases top
        // to bottom. A phrase near the end, or one with no entry, costs about 225 string
        // comparisons.
        if (english.equals("Inbox")) return "\u0627\u0644\u0648\u0627\u0631\u062f";
        if (english.equals("Chats")) return "\u0627\u0644\u062f\u0631\u062f\u0634\u0627\u062a";
        if (english.equals("My door")) return "\u0628\u0627\u0628\u064a";
        if (english.equals("Settings")) return "\u0627\u0644\u0625\u0639\u062f\u0627\u062f\u0627\u062a";
        // "App settings" and "Settings" do not interfere, because a whole-string comparison never
        // lets a shorter key match a longer phrase. The same applies to "Video" and "Video call",
        // and to "Save" and "Saved". The order of these checks carries no meaning, and new entries
        // can go anywhere, as long as no key appears twice; for a repeated key only the first
        // occurrence is ever returned.
        if (english.equals("App settings")) return "\u0625\u0639\u062f\u0627\u062f\u0627\u062a \u0627\u0644\u062a\u0637\u0628\u064a\u0642";
        if (english.equals("Language")) return "\u0627\u0644\u0644\u063a\u0629";
        if (english.equals("Automatic")) return "\u062a\u0644\u0642\u0627\u0626\u064a";
        if (english.equals("Account and my links")) return "\u0627\u0644\u062d\u0633\u0627\u0628 \u0648\u0631\u0648\u0627\u0628\u0637\u064a";
        if (english.equals("Cards and NFC")) return "\u0627\u0644\u0628\u0637\u0627\u0642\u0627\u062a \u0648NFC";
        if (english.equals("Advanced and diagnostics")) return "\u0627\u0644\u0625\u0639\u062f\u0627\u062f\u0627\u062a \u0627\u0644\u0645\u062a\u0642\u062f\u0645\u0629 \u0648\u0627\u0644\u062a\u0634\u062e\u064a\u0635";
        if (english.equals("My links")) return "\u0631\u0648\u0627\u0628\u0637\u064a";
        if (english.equals("My cards")) return "\u0628\u0637\u0627\u0642\u0627\u062a\u064a";
        // Product names such as Evsalio Home and Evsalio Private stay in Latin script inside the
        // Arabic text, as do NFC, QR, Android and NTAG213 in other entries. Renaming a product in
        // an English key means editing the matching Latin text in its translation by hand.
        if (english.equals("My Evsalio Home")) return "Evsalio Home \u0627\u0644\u062e\u0627\u0635 \u0628\u064a";
        if (english.equals("My Evsalio Private")) return "Evsalio Private \u0627\u0644\u062e\u0627\u0635 \u0628\u064a";
        if (english.equals("All")) return "\u0627\u0644\u0643\u0644";
        if (english.equals("Details")) return "\u0627\u0644\u062a\u0641\u0627\u0635\u064a\u0644";
        if (english.equals("Open")) return "\u0641\u062a\u062d";
        if (english.equals("Close")) return "\u0625\u063a\u0644\u0627\u0642";
        if (english.equals("Cancel")) return "\u0625\u0644\u063a\u0627\u0621";
        if (english.equals("Continue")) return "\u0645\u062a\u0627\u0628\u0639\u0629";
        if (english.equals("Back")) return "\u0631\u062c\u0648\u0639";
        if (english.equals("Save")) return "\u062d\u0641\u0638";
        if (english.equals("Saved")) return "\u062a\u0645 \u0627\u0644\u062d\u0641\u0638";
        if (english.equals("Edit")) return "\u062a\u0639\u062f\u064a\u0644";
        if (english.equals("Delete")) return "\u062d\u0630\u0641";
        if (english.equals("Search")) return "\u0628\u062d\u062b";
        if (english.equals("Search by name")) return "\u0627\u0644\u0628\u062d\u062b \u0628\u0627\u0644\u0627\u0633\u0645";
        if (english.equals("Status")) return "\u0627\u0644\u062d\u0627\u0644\u0629";
        if (english.equals("All contacts")) return "\u0643\u0644 \u062c\u0647\u0627\u062a \u0627\u0644\u0627\u062a\u0635\u0627\u0644";
        if (english.equals("Private contacts")) return "\u062c\u0647\u0627\u062a \u0627\u062a\u0635\u0627\u0644 Private";
        if (english.equals("Contacts")) return "\u062c\u0647\u0627\u062a \u0627\u0644\u0627\u062a\u0635\u0627\u0644";
        if (english.equals("Contact requests")) return "\u0637\u0644\u0628\u0627\u062a \u0627\u0644\u062a\u0648\u0627\u0635\u0644";
        if (english.equals("New contact requests")) return "\u0637\u0644\u0628\u0627\u062a \u062a\u0648\u0627\u0635\u0644 \u062c\u062f\u064a\u062f\u0629";
        if (english.equals("Accept")) return "\u0642\u0628\u0648\u0644";
        // "Reject" returns the same Arabic as "Decline" further down, and "Answer" the same as
        // "Reply". The table therefore cannot be inverted to recover the English phrase from the
        // Arabic.
        if (english.equals("Reject")) return "\u0631\u0641\u0636";
        if (english.equals("Block")) return "\u062d\u0638\u0631";
        if (english.equals("Unblock")) return "\u0625\u0644\u063a\u0627\u0621 \u0627\u0644\u062d\u0638\u0631";
        if (english.equals("Active")) return "\u0646\u0634\u0637";
        if (english.equals("Paused")) return "\u0645\u062a\u0648\u0642\u0641 \u0645\u0624\u0642\u062a\u064b\u0627";
        if (english.equals("Pause")) return "\u0625\u064a\u0642\u0627\u0641 \u0645\u0624\u0642\u062a";
        if (english.equals("Resume")) return "\u0627\u0633\u062a\u0626\u0646\u0627\u0641";
        if (english.equals("Waiting for permission")) return "\u0628\u0627\u0646\u062a\u0638\u0627\u0631 \u0627\u0644\u0645\u0648\u0627\u0641\u0642\u0629";
        if (english.equals("Expired or ended")) return "\u0645\u0646\u062a\u0647\u064a \u0627\u0644\u0635\u0644\u0627\u062d\u064a\u0629 \u0623\u0648 \u0645\u0646\u062a\u0647\u064d";
        if (english.equals("Clear filters")) return "\u0645\u0633\u062d \u0639\u0648\u0627\u0645\u0644 \u0627\u0644\u062a\u0635\u0641\u064a\u0629";
        // The trailing full stop is part of the key, as in every sentence-style entry. The same
        // sentence without it is returned in English.
        if (english.equals("No outstanding items in this selection.")) return "\u0644\u0627 \u062a\u0648\u062c\u062f \u0639\u0646\u0627\u0635\u0631 \u0645\u0639\u0644\u0651\u0642\u0629 \u0641\u064a \u0647\u0630\u0627 \u0627\u0644\u0627\u062e\u062a\u064a\u0627\u0631.";
        if (english.equals("Incoming call")) return "\u0645\u0643\u0627\u0644\u0645\u0629 \u0648\u0627\u0631\u062f\u0629";
        if (english.equals("Incoming video call")) return "\u0645\u0643\u0627\u0644\u0645\u0629 \u0641\u064a\u062f\u064a\u0648 \u0648\u0627\u0631\u062f\u0629";
        if (english.equals("Answer")) return "\u0631\u062f";
        if (english.equals("Decline")) return "\u0631\u0641\u0636";
        if (english.equals("Later")) return "\u0644\u0627\u062d\u0642\u064b\u0627";
        if (english.equals("Video")) return "\u0641\u064a\u062f\u064a\u0648";
        if (english.equals("Audio")) return "\u0635\u0648\u062a";
        if (english.equals("Video call")) return "\u0645\u0643\u0627\u0644\u0645\u0629 \u0641\u064a\u062f\u064a\u0648";
        if (english.equals("Audio call")) return "\u0645\u0643\u0627\u0644\u0645\u0629 \u0635\u0648\u062a\u064a\u0629";
        if (english.equals("Call")) return "\u0627\u062a\u0635\u0627\u0644";
        if (english.equals("Calls")) return "\u0627\u0644\u0645\u0643\u0627\u0644\u0645\u0627\u062a";
        if (english.equals("Missed calls")) return "\u0627\u0644\u0645\u0643\u0627\u0644\u0645\u0627\u062a \u0627\u0644\u0641\u0627\u0626\u062a\u0629";
        if (english.equals("Hang up")) return "\u0625\u0646\u0647\u0627\u0621 \u0627\u0644\u0645\u0643\u0627\u0644\u0645\u0629";
        if (english.equals("Connecting")) return "\u062c\u0627\u0631\u064d \u0627\u0644\u0627\u062a\u0635\u0627\u0644";
        // "Connecting" and "Connecting…" are separate entries. This key ends in the single
        // ellipsis character U+2026, so text written with three full stops gets the English back.
        // The same holds for every other key ending in "…".
        if (english.equals("Connecting…")) return "\u062c\u0627\u0631\u064d \u0627\u0644\u0627\u062a\u0635\u0627\u0644\u2026";
        if (english.equals("Connected")) return "\u0645\u062a\u0635\u0644";
        if (english.equals("Open this call")) return "\u0641\u062a\u062d \u0647\u0630\u0647 \u0627\u0644\u0645\u0643\u0627\u0644\u0645\u0629";
        if (english.equals("An incoming call is waiting.")) return "\u0647\u0646\u0627\u0643 \u0645\u0643\u0627\u0644\u0645\u0629 \u0648\u0627\u0631\u062f\u0629 \u0628\u0627\u0646\u062a\u0638\u0627\u0631 \u0627\u0644\u0631\u062f.";
        if (english.equals("An incoming video call is waiting.")) return "\u0647\u0646\u0627\u0643 \u0645\u0643\u0627\u0644\u0645\u0629 \u0641\u064a\u062f\u064a\u0648 \u0648\u0627\u0631\u062f\u0629 \u0628\u0627\u0646\u062a\u0638\u0627\u0631 \u0627\u0644\u0631\u062f.";
        if (english.equals("Checking incoming call…")) return "\u062c\u0627\u0631\u064d \u0627\u0644\u062a\u062d\u0642\u0642 \u0645\u0646 \u0627\u0644\u0645\u0643\u0627\u0644\u0645\u0629 \u0627\u0644\u0648\u0627\u0631\u062f\u0629\u2026";
        if (english.equals("Incoming call. Unlock to answer.")) return "\u0645\u0643\u0627\u0644\u0645\u0629 \u0648\u0627\u0631\u062f\u0629. \u0627\u0641\u062a\u062d \u0627\u0644\u0642\u0641\u0644 \u0644\u0644\u0631\u062f.";
        if (english.equals("Unlock the phone to answer.")) return "\u0627\u0641\u062a\u062d \u0642\u0641\u0644 \u0627\u0644\u0647\u0627\u062a\u0641 \u0644\u0644\u0631\u062f.";
        if (english.equals("Opening call…")) return "\u062c\u0627\u0631\u064d \u0641\u062a\u062d \u0627\u0644\u0645\u0643\u0627\u0644\u0645\u0629\u2026";
        if (english.equals("This call has ended or was answered on another device.")) return "\u0627\u0646\u062a\u0647\u062a \u0647\u0630\u0647 \u0627\u0644\u0645\u0643\u0627\u0644\u0645\u0629 \u0623\u0648 \u062a\u0645 \u0627\u0644\u0631\u062f \u0639\u0644\u064a\u0647\u0627 \u0639\u0644\u0649 \u062c\u0647\u0627\u0632 \u0622\u062e\u0631.";
        if (english.equals("Turn camera off")) return "\u0625\u064a\u0642\u0627\u0641 \u0627\u0644\u0643\u0627\u0645\u064a\u0631\u0627";
        if (english.equals("Turn camera on")) return "\u062a\u0634\u063a\u064a\u0644 \u0627\u0644\u0643\u0627\u0645\u064a\u0631\u0627";
        if (english.equals("Mute microphone")) return "\u0643\u062a\u0645 \u0627\u0644\u0645\u064a\u0643\u0631\u0648\u0641\u0648\u0646";
        if (english.equals("Unmute microphone")) return "\u062a\u0634\u063a\u064a\u0644 \u0627\u0644\u0645\u064a\u0643\u0631\u0648\u0641\u0648\u0646";
        if (english.equals("Enable sound")) return "\u062a\u0634\u063a\u064a\u0644 \u0627\u0644\u0635\u0648\u062a";
        if (english.equals("Answer with video")) return "\u0627\u0644\u0631\u062f \u0628\u0627\u0644\u0641\u064a\u062f\u064a\u0648";
        if (english.equals("Answer with your own video")) return "\u0627\u0644\u0631\u062f \u0645\u0639 \u062a\u0634\u063a\u064a\u0644 \u0643\u0627\u0645\u064a\u0631\u062a\u0643";
        if (english.equals("Send")) return "\u0625\u0631\u0633\u0627\u0644";
        if (english.equals("Reply")) return "\u0631\u062f";
        if (english.equals("Your reply")) return "\u0631\u062f\u0643";
        if (english.equals("Message")) return "\u0631\u0633\u0627\u0644\u0629";
        if (english.equals("Messages")) return "\u0627\u0644\u0631\u0633\u0627\u0626\u0644";
        if (english.equals("Private messages")) return "\u0631\u0633\u0627\u0626\u0644 Private";
        if (english.equals("Chat")) return "\u062f\u0631\u062f\u0634\u0629";
        if (english.equals("Open conversation")) return "\u0641\u062a\u062d \u0627\u0644\u0645\u062d\u0627\u062f\u062b\u0629";
        if (english.equals("Open conversation in Evsalio")) return "\u0641\u062a\u062d \u0627\u0644\u0645\u062d\u0627\u062f\u062b\u0629 \u0641\u064a Evsalio";
        if (english.equals("A private message is waiting. Open the conversation to transfer it.")) return "\u0647\u0646\u0627\u0643 \u0631\u0633\u0627\u0644\u0629 \u062e\u0627\u0635\u0629 \u0628\u0627\u0646\u062a\u0638\u0627\u0631 \u0627\u0644\u0646\u0642\u0644. \u0627\u0641\u062a\u062d \u0627\u0644\u0645\u062d\u0627\u062f\u062b\u0629 \u0644\u0646\u0642\u0644\u0647\u0627.";
        if (english.equals("There is a new contact request. Open Evsalio to review it.")) return "\u0647\u0646\u0627\u0643 \u0637\u0644\u0628 \u062a\u0648\u0627\u0635\u0644 \u062c\u062f\u064a\u062f. \u0627\u0641\u062a\u062d Evsalio \u0644\u0645\u0631\u0627\u062c\u0639\u062a\u0647.";
        if (english.equals("Someone is at the door")) return "\u0647\u0646\u0627\u0643 \u0634\u062e\u0635 \u0639\u0646\u062f \u0627\u0644\u0628\u0627\u0628";
        if (english.equals("Open Evsalio to answer the visitor.")) return "\u0627\u0641\u062a\u062d Evsalio \u0644\u0644\u0631\u062f \u0639\u0644\u0649 \u0627\u0644\u0632\u0627\u0626\u0631.";
        if (english.equals("Evsalio Home notifications")) return "\u0625\u0634\u0639\u0627\u0631\u0627\u062a Evsalio Home";
        if (english.equals("Notifications while Evsalio is open")) return "\u0627\u0644\u0625\u0634\u0639\u0627\u0631\u0627\u062a \u0623\u062b\u0646\u0627\u0621 \u0641\u062a\u062d Evsalio";
        if (english.equals("A message or request is waiting. Open Evsalio Home.")) return "\u0647\u0646\u0627\u0643 \u0631\u0633\u0627\u0644\u0629 \u0623\u0648 \u0637\u0644\u0628 \u0628\u0627\u0646\u062a\u0638\u0627\u0631\u0643. \u0627\u0641\u062a\u062d Evsalio Home.";
        if (english.equals("Reconnect")) return "\u0625\u0639\u0627\u062f\u0629 \u0627\u0644\u0627\u062a\u0635\u0627\u0644";
        if (english.equals("No connection. Check your internet connection.")) return "\u0644\u0627 \u064a\u0648\u062c\u062f \u0627\u062a\u0635\u0627\u0644. \u062a\u062d\u0642\u0642 \u0645\u0646 \u0627\u062a\u0635\u0627\u0644\u0643 \u0628\u0627\u0644\u0625\u0646\u062a\u0631\u0646\u062a.";
        if (english.equals("Evsalio is temporarily unavailable.")) return "Evsalio \u063a\u064a\u0631 \u0645\u062a\u0627\u062d \u0645\u0624\u0642\u062a\u064b\u0627.";
        if (english.equals("The connection was interrupted.")) return "\u0627\u0646\u0642\u0637\u0639 \u0627\u0644\u0627\u062a\u0635\u0627\u0644.";
        if (english.equals("Loading is taking too long. Try connecting again.")) return "\u064a\u0633\u062a\u063a\u0631\u0642 \u0627\u0644\u062a\u062d\u0645\u064a\u0644 \u0648\u0642\u062a\u064b\u0627 \u0637\u0648\u064a\u0644\u0627\u064b. \u062d\u0627\u0648\u0644 \u0627\u0644\u0627\u062a\u0635\u0627\u0644 \u0645\u062c\u062f\u062f\u064b\u0627.";
        if (english.equals("This page cannot be opened here.")) return "\u0644\u0627 \u064a\u0645\u0643\u0646 \u0641\u062a\u062d \u0647\u0630\u0647 \u0627\u0644\u0635\u0641\u062d\u0629 \u0647\u0646\u0627.";
        if (english.equals("The secure connection could not be verified.")) return "\u062a\u0639\u0630\u0651\u0631 \u0627\u0644\u062a\u062d\u0642\u0642 \u0645\u0646 \u0627\u0644\u0627\u062a\u0635\u0627\u0644 \u0627\u0644\u0622\u0645\u0646.";
        if (english.equals("Camera or microphone access is not allowed. Chat remains available.")) return "\u0627\u0644\u0648\u0635\u0648\u0644 \u0625\u0644\u0649 \u0627\u0644\u0643\u0627\u0645\u064a\u0631\u0627 \u0623\u0648 \u0627\u0644\u0645\u064a\u0643\u0631\u0648\u0641\u0648\u0646 \u063a\u064a\u0631 \u0645\u0633\u0645\u0648\u062d. \u062a\u0638\u0644 \u0627\u0644\u062f\u0631\u062f\u0634\u0629 \u0645\u062a\u0627\u062d\u0629.";
        if (english.equals("Open Evsalio again.")) return "\u0627\u0641\u062a\u062d Evsalio \u0645\u062c\u062f\u062f\u064b\u0627.";
        if (english.equals("Sign in")) return "\u062a\u0633\u062c\u064a\u0644 \u0627\u0644\u062f\u062e\u0648\u0644";
        if (english.equals("Sign out")) return "\u062a\u0633\u062c\u064a\u0644 \u0627\u0644\u062e\u0631\u0648\u062c";
        if (english.equals("Sign out on this device")) return "\u062a\u0633\u062c\u064a\u0644 \u0627\u0644\u062e\u0631\u0648\u062c \u0645\u0646 \u0647\u0630\u0627 \u0627\u0644\u062c\u0647\u0627\u0632";
        if (english.equals("Username")) return "\u0627\u0633\u0645 \u0627\u0644\u0645\u0633\u062a\u062e\u062f\u0645";
        if (english.equals("Password")) return "\u0643\u0644\u0645\u0629 \u0627\u0644\u0645\u0631\u0648\u0631";
        if (english.equals("Create account")) return "\u0625\u0646\u0634\u0627\u0621 \u062d\u0633\u0627\u0628";
        if (english.equals("Register me too")) return "\u0633\u062c\u0651\u0644\u0646\u064a \u0623\u064a\u0636\u064b\u0627";
        if (english.equals("Download / Install Evsalio")) return "\u062a\u0646\u0632\u064a\u0644 / \u062a\u062b\u0628\u064a\u062a Evsalio";
        if (english.equals("Download Evsalio")) return "\u062a\u0646\u0632\u064a\u0644 Evsalio";
        if (english.equals("Refresh status")) return "\u062a\u062d\u062f\u064a\u062b \u0627\u0644\u062d\u0627\u0644\u0629";
        if (english.equals("Refresh data")) return "\u062a\u062d\u062f\u064a\u062b \u0627\u0644\u0628\u064a\u0627\u0646\u0627\u062a";
        if (english.equals("Set up receiving")) return "\u0625\u0639\u062f\u0627\u062f \u0627\u0644\u0627\u0633\u062a\u0642\u0628\u0627\u0644";
        if (english.equals("Set up or complete receiving")) return "\u0625\u0639\u062f\u0627\u062f \u0627\u0644\u0627\u0633\u062a\u0642\u0628\u0627\u0644 \u0623\u0648 \u0625\u0643\u0645\u0627\u0644\u0647";
        if (english.equals("Enable Private calls and messages")) return "\u062a\u0641\u0639\u064a\u0644 \u0645\u0643\u0627\u0644\u0645\u0627\u062a \u0648\u0631\u0633\u0627\u0626\u0644 Private";
        if (english.equals("Disable Private calls and messages")) return "\u0625\u064a\u0642\u0627\u0641 \u0645\u0643\u0627\u0644\u0645\u0627\u062a \u0648\u0631\u0633\u0627\u0626\u0644 Private";
        if (english.equals("Link this device for notifications")) return "\u0631\u0628\u0637 \u0647\u0630\u0627 \u0627\u0644\u062c\u0647\u0627\u0632 \u0644\u0644\u0625\u0634\u0639\u0627\u0631\u0627\u062a";
        if (english.equals("Turn off app notifications")) return "\u0625\u064a\u0642\u0627\u0641 \u0625\u0634\u0639\u0627\u0631\u0627\u062a \u0627\u0644\u062a\u0637\u0628\u064a\u0642";
        if (english.equals("Checking the device link…")) return "\u062c\u0627\u0631\u064d \u0627\u0644\u062a\u062d\u0642\u0642 \u0645\u0646 \u0631\u0628\u0637 \u0627\u0644\u062c\u0647\u0627\u0632\u2026";
        if (english.equals("Linking is unavailable right now. Please try again later.")) return "\u0627\u0644\u0631\u0628\u0637 \u063a\u064a\u0631 \u0645\u062a\u0627\u062d \u0627\u0644\u0622\u0646. \u062d\u0627\u0648\u0644 \u0644\u0627\u062d\u0642\u064b\u0627.";
        if (english.equals("Allow notifications for Evsalio in Android settings.")) return "\u0627\u0633\u0645\u062d \u0628\u0625\u0634\u0639\u0627\u0631\u0627\u062a Evsalio \u0641\u064a \u0625\u0639\u062f\u0627\u062f\u0627\u062a Android.";
        if (english.equals("Open Android notification settings")) return "\u0641\u062a\u062d \u0625\u0639\u062f\u0627\u062f\u0627\u062a \u0625\u0634\u0639\u0627\u0631\u0627\u062a Android";
        if (english.equals("Send a test notification")) return "\u0625\u0631\u0633\u0627\u0644 \u0625\u0634\u0639\u0627\u0631 \u062a\u062c\u0631\u064a\u0628\u064a";
        // The separator is the middle dot U+00B7, and the key only matches with that exact
        // character.
        if (english.equals("Doorbell · five rings")) return "\u062c\u0631\u0633 \u0627\u0644\u0628\u0627\u0628 \u00b7 \u062e\u0645\u0633 \u0631\u0646\u0627\u062a";
        // The key uses the multiplication sign U+00D7 between the numbers, so a letter x does not
        // match. The digit 5 stays a plain ASCII digit inside the Arabic text.
        if (english.equals("Test doorbell · 5 × 2 seconds")) return "\u0627\u062e\u062a\u0628\u0627\u0631 \u0627\u0644\u062c\u0631\u0633 \u00b7 5 \u00d7 \u062b\u0627\u0646\u064a\u062a\u064a\u0646";
        if (english.equals("Stop ringtone")) return "\u0625\u064a\u0642\u0627\u0641 \u0627\u0644\u0631\u0646\u064a\u0646";
        if (english.equals("Ring volume and sound settings")) return "\u0645\u0633\u062a\u0648\u0649 \u0627\u0644\u0631\u0646\u064a\u0646 \u0648\u0625\u0639\u062f\u0627\u062f\u0627\u062a \u0627\u0644\u0635\u0648\u062a";
        if (english.equals("Doorbell notification settings")) return "\u0625\u0639\u062f\u0627\u062f\u0627\u062a \u0625\u0634\u0639\u0627\u0631\u0627\u062a \u062c\u0631\u0633 \u0627\u0644\u0628\u0627\u0628";
        if (english.equals("Lock-screen call settings")) return "\u0625\u0639\u062f\u0627\u062f\u0627\u062a \u0627\u0644\u0645\u0643\u0627\u0644\u0645\u0627\u062a \u0639\u0644\u0649 \u0634\u0627\u0634\u0629 \u0627\u0644\u0642\u0641\u0644";
        // The key is the unfilled template. The lookup therefore has to run before the value is
        // inserted; once "%1$s" has been replaced, the text matches nothing and the English falls
        // through. The Arabic keeps the same positional marker, so the value can still be filled
        // in after translation.
        if (english.equals("Link valid until %1$s.")) return "\u0627\u0644\u0631\u0628\u0637 \u0635\u0627\u0644\u062d \u062d\u062a\u0649 %1$s.";
        if (english.equals("Your app notifications will stop immediately. You can sign in again afterwards.")) return "\u0633\u062a\u062a\u0648\u0642\u0641 \u0625\u0634\u0639\u0627\u0631\u0627\u062a \u0627\u0644\u062a\u0637\u0628\u064a\u0642 \u0641\u0648\u0631\u064b\u0627. \u064a\u0645\u0643\u0646\u0643 \u062a\u0633\u062c\u064a\u0644 \u0627\u0644\u062f\u062e\u0648\u0644 \u0645\u062c\u062f\u062f\u064b\u0627 \u0644\u0627\u062d\u0642\u064b\u0627.";
        if (english.equals("Copy link")) return "\u0646\u0633\u062e \u0627\u0644\u0631\u0627\u0628\u0637";
        if (english.equals("Link copied.")) return "\u062a\u0645 \u0646\u0633\u062e \u0627\u0644\u0631\u0627\u0628\u0637.";
        if (english.equals("Show QR code")) return "\u0639\u0631\u0636 \u0631\u0645\u0632 QR";
        if (english.equals("Hide QR code")) return "\u0625\u062e\u0641\u0627\u0621 \u0631\u0645\u0632 QR";
        if (english.equals("Write NFC")) return "\u0643\u062a\u0627\u0628\u0629 NFC";
        if (english.equals("Write NFC sticker")) return "\u0643\u062a\u0627\u0628\u0629 \u0645\u0644\u0635\u0642 NFC";
        if (english.equals("Write sticker")) return "\u0643\u062a\u0627\u0628\u0629 \u0627\u0644\u0645\u0644\u0635\u0642";
        if (english.equals("NFC unavailable")) return "NFC \u063a\u064a\u0631 \u0645\u062a\u0627\u062d";
        if (english.equals("This device does not support NFC.")) return "\u0647\u0630\u0627 \u0627\u0644\u062c\u0647\u0627\u0632 \u0644\u0627 \u064a\u062f\u0639\u0645 NFC.";
        if (english.equals("Enable NFC in Android settings, then choose Write NFC again.")) return "\u0641\u0639\u0651\u0644 NFC \u0641\u064a \u0625\u0639\u062f\u0627\u062f\u0627\u062a Android\u060c \u062b\u0645 \u0627\u062e\u062a\u0631 \u0643\u062a\u0627\u0628\u0629 NFC \u0645\u062c\u062f\u062f\u064b\u0627.";
        // The apostrophe in "device’s" is the typographic U+2019. Text that uses a plain ASCII
        // apostrophe misses this entry. The key about the link not fitting on the sticker, a few
        // lines down, uses the same character.
        if (english.equals("Hold your sticker against this device’s NFC antenna. Keep it still until verification finishes.")) return "\u0636\u0639 \u0627\u0644\u0645\u0644\u0635\u0642 \u0639\u0646\u062f \u0647\u0648\u0627\u0626\u064a NFC \u0641\u064a \u0627\u0644\u062c\u0647\u0627\u0632. \u062b\u0628\u0651\u062a\u0647 \u062d\u062a\u0649 \u064a\u0646\u062a\u0647\u064a \u0627\u0644\u062a\u062d\u0642\u0642.";
        if (english.equals("The link was written and read back from the sticker. The content matches.")) return "\u062a\u0645\u062a \u0643\u062a\u0627\u0628\u0629 \u0627\u0644\u0631\u0627\u0628\u0637 \u0648\u0642\u0631\u0627\u0621\u062a\u0647 \u0645\u0646 \u0627\u0644\u0645\u0644\u0635\u0642. \u0627\u0644\u0645\u062d\u062a\u0648\u0649 \u0645\u062a\u0637\u0627\u0628\u0642.";
        if (english.equals("Use an ordinary Type 2 sticker already formatted for NDEF, such as an NTAG213.")) return "\u0627\u0633\u062a\u062e\u062f\u0645 \u0645\u0644\u0635\u0642 Type 2 \u0639\u0627\u062f\u064a\u064b\u0627 \u0645\u0647\u064a\u0651\u0623\u064b \u0644\u0640NDEF\u060c \u0645\u062b\u0644 NTAG213.";
        if (english.equals("Writing was cancelled.")) return "\u062a\u0645 \u0625\u0644\u063a\u0627\u0621 \u0627\u0644\u0643\u062a\u0627\u0628\u0629.";
        if (english.equals("This sticker is read-only. Use a writable sticker.")) return "\u0647\u0630\u0627 \u0627\u0644\u0645\u0644\u0635\u0642 \u0644\u0644\u0642\u0631\u0627\u0621\u0629 \u0641\u0642\u0637. \u0627\u0633\u062a\u062e\u062f\u0645 \u0645\u0644\u0635\u0642\u064b\u0627 \u0642\u0627\u0628\u0644\u0627\u064b \u0644\u0644\u0643\u062a\u0627\u0628\u0629.";
        if (english.equals("The complete link does not fit in this sticker’s available space.")) return "\u0627\u0644\u0631\u0627\u0628\u0637 \u0627\u0644\u0643\u0627\u0645\u0644 \u0644\u0627 \u064a\u062a\u0633\u0639 \u0641\u064a \u0627\u0644\u0645\u0633\u0627\u062d\u0629 \u0627\u0644\u0645\u062a\u0627\u062d\u0629 \u0639\u0644\u0649 \u0627\u0644\u0645\u0644\u0635\u0642.";
        if (english.equals("Visitor page")) return "\u0635\u0641\u062d\u0629 \u0627\u0644\u0632\u0627\u0626\u0631";
        if (english.equals("My Home")) return "Home \u0627\u0644\u062e\u0627\u0635 \u0628\u064a";
        if (english.equals("Open Home")) return "\u0641\u062a\u062d Home";
        if (english.equals("Conversations and doors")) return "\u0627\u0644\u0645\u062d\u0627\u062f\u062b\u0627\u062a \u0648\u0627\u0644\u0623\u0628\u0648\u0627\u0628";
        if (english.equals("Visitor")) return "\u0632\u0627\u0626\u0631";
        if (english.equals("Visit")) return "\u0632\u064a\u0627\u0631\u0629";
        if (english.equals("Deliver a parcel")) return "\u062a\u0633\u0644\u064a\u0645 \u0637\u0631\u062f";
        if (english.equals("Chat with the resident")) return "\u0627\u0644\u062f\u0631\u062f\u0634\u0629 \u0645\u0639 \u0627\u0644\u0633\u0627\u0643\u0646";
        if (english.equals("Ring the doorbell")) return "\u0642\u0631\u0639 \u0627\u0644\u062c\u0631\u0633";
        if (english.equals("Waiting for the resident")) return "\u0628\u0627\u0646\u062a\u0638\u0627\u0631 \u0627\u0644\u0633\u0627\u0643\u0646";
        if (english.equals("Not available")) return "\u063a\u064a\u0631 \u0645\u062a\u0627\u062d";
        if (english.equals("Try again")) return "\u062d\u0627\u0648\u0644 \u0645\u062c\u062f\u062f\u064b\u0627";
        if (english.equals("Household")) return "\u0627\u0644\u0645\u0646\u0632\u0644";
        if (english.equals("Only interface text changes. Messages and names stay unchanged.")) return "\u064a\u062a\u063a\u064a\u0631 \u0646\u0635 \u0627\u0644\u0648\u0627\u062c\u0647\u0629 \u0641\u0642\u0637. \u062a\u0628\u0642\u0649 \u0627\u0644\u0631\u0633\u0627\u0626\u0644 \u0648\u0627\u0644\u0623\u0633\u0645\u0627\u0621 \u0643\u0645\u0627 \u0647\u064a.";
        if (english.equals("Some advanced screens are still in English.")) return "\u0628\u0639\u0636 \u0627\u0644\u0634\u0627\u0634\u0627\u062a \u0627\u0644\u0645\u062a\u0642\u062f\u0645\u0629 \u0644\u0627 \u062a\u0632\u0627\u0644 \u0628\u0627\u0644\u0625\u0646\u062c\u0644\u064a\u0632\u064a\u0629.";
        if (english.equals("NFC sticker in three steps")) return "\u0645\u0644\u0635\u0642 NFC \u0641\u064a \u062b\u0644\u0627\u062b \u062e\u0637\u0648\u0627\u062a";
        if (english.equals("Choose Home for your door, or Private for your contact link.")) return "\u0627\u062e\u062a\u0631 Home \u0644\u0628\u0627\u0628\u0643\u060c \u0623\u0648 Private \u0644\u0631\u0627\u0628\u0637 \u0627\u0644\u062a\u0648\u0627\u0635\u0644 \u0627\u0644\u062e\u0627\u0635 \u0628\u0643.";
        if (english.equals("Tap Write NFC next to the chosen link.")) return "\u0627\u0636\u063a\u0637 \u0643\u062a\u0627\u0628\u0629 NFC \u0628\u062c\u0648\u0627\u0631 \u0627\u0644\u0631\u0627\u0628\u0637 \u0627\u0644\u0645\u062e\u062a\u0627\u0631.";
        if (english.equals("Hold the sticker still until Evsalio confirms the read-back check.")) return "\u062b\u0628\u0651\u062a \u0627\u0644\u0645\u0644\u0635\u0642 \u062d\u062a\u0649 \u064a\u0624\u0643\u062f Evsalio \u0627\u0644\u062a\u062d\u0642\u0642 \u0645\u0646 \u0625\u0639\u0627\u062f\u0629 \u0627\u0644\u0642\u0631\u0627\u0621\u0629.";
        if (english.equals("Use the Android app to write a sticker. In a browser, use the QR code or copy the link.")) return "\u0627\u0633\u062a\u062e\u062f\u0645 \u062a\u0637\u0628\u064a\u0642 Android \u0644\u0643\u062a\u0627\u0628\u0629 \u0627\u0644\u0645\u0644\u0635\u0642. \u0641\u064a \u0627\u0644\u0645\u062a\u0635\u0641\u062d\u060c \u0627\u0633\u062a\u062e\u062f\u0645 \u0631\u0645\u0632 QR \u0623\u0648 \u0627\u0646\u0633\u062e \u0627\u0644\u0631\u0627\u0628\u0637.";
        if (english.equals("The same link is kept. Nothing is locked and existing content is not overwritten without confirmation.")) return "\u064a\u0628\u0642\u0649 \u0627\u0644\u0631\u0627\u0628\u0637 \u0646\u0641\u0633\u0647. \u0644\u0627 \u064a\u062a\u0645 \u0642\u0641\u0644 \u0634\u064a\u0621 \u0648\u0644\u0627 \u064a\u064f\u0633\u062a\u0628\u062f\u0644 \u0627\u0644\u0645\u062d\u062a\u0648\u0649 \u0627\u0644\u0645\u0648\u062c\u0648\u062f \u062f\u0648\u0646 \u062a\u0623\u0643\u064a\u062f.";
        if (english.equals("Interface language")) return "\u0644\u063a\u0629 \u0627\u0644\u0648\u0627\u062c\u0647\u0629";
        if (english.equals("Check NFC again")) return "\u0627\u0644\u062a\u062d\u0642\u0642 \u0645\u0646 NFC \u0645\u062c\u062f\u062f\u064b\u0627";
        if (english.equals("Checking NFC…")) return "\u062c\u0627\u0631\u064d \u0627\u0644\u062a\u062d\u0642\u0642 \u0645\u0646 NFC\u2026";
        if (english.equals("NFC is ready. Choose Write NFC next to your link.")) return "NFC \u062c\u0627\u0647\u0632. \u0627\u062e\u062a\u0631 \u0643\u062a\u0627\u0628\u0629 NFC \u0628\u062c\u0648\u0627\u0631 \u0631\u0627\u0628\u0637\u0643.";
        if (english.equals("Turn on NFC in Android settings, then check again.")) return "\u0641\u0639\u0651\u0644 NFC \u0641\u064a \u0625\u0639\u062f\u0627\u062f\u0627\u062a Android\u060c \u062b\u0645 \u062a\u062d\u0642\u0642 \u0645\u062c\u062f\u062f\u064b\u0627.";
        if (english.equals("NFC status is unknown. Check again; nothing has been written.")) return "\u062d\u0627\u0644\u0629 NFC \u063a\u064a\u0631 \u0645\u0639\u0631\u0648\u0641\u0629. \u062a\u062d\u0642\u0642 \u0645\u062c\u062f\u062f\u064b\u0627\u061b \u0644\u0645 \u062a\u062a\u0645 \u0643\u062a\u0627\u0628\u0629 \u0634\u064a\u0621.";
        if (english.equals("Enable NFC on this device.")) return "\u0641\u0639\u0651\u0644 NFC \u0639\u0644\u0649 \u0647\u0630\u0627 \u0627\u0644\u062c\u0647\u0627\u0632.";
        if (english.equals("Confirm writing in the app.")) return "\u0623\u0643\u0651\u062f \u0627\u0644\u0643\u062a\u0627\u0628\u0629 \u0641\u064a \u0627\u0644\u062a\u0637\u0628\u064a\u0642.";
        if (english.equals("Hold the NFC tag near this device.")) return "\u0642\u0631\u0651\u0628 \u0639\u0644\u0627\u0645\u0629 NFC \u0645\u0646 \u0647\u0630\u0627 \u0627\u0644\u062c\u0647\u0627\u0632.";
        if (english.equals("Checking NFC tag…")) return "\u062c\u0627\u0631\u064d \u0627\u0644\u062a\u062d\u0642\u0642 \u0645\u0646 \u0639\u0644\u0627\u0645\u0629 NFC\u2026";
        if (english.equals("Writing NFC link…")) return "\u062c\u0627\u0631\u064d \u0643\u062a\u0627\u0628\u0629 \u0631\u0627\u0628\u0637 NFC\u2026";
        if (english.equals("NFC link written and read back.")) return "\u062a\u0645\u062a \u0643\u062a\u0627\u0628\u0629 \u0631\u0627\u0628\u0637 NFC \u0648\u0642\u0631\u0627\u0621\u062a\u0647 \u0644\u0644\u062a\u062d\u0642\u0642.";
        if (english.equals("NFC writing cancelled.")) return "\u062a\u0645 \u0625\u0644\u063a\u0627\u0621 \u0643\u062a\u0627\u0628\u0629 NFC.";
        if (english.equals("NFC writing is not complete.")) return "\u0644\u0645 \u062a\u0643\u062a\u0645\u0644 \u0643\u062a\u0627\u0628\u0629 NFC.";
        if (english.equals("Writing is not confirmed. Check the tag before writing again.")) return "\u0627\u0644\u0643\u062a\u0627\u0628\u0629 \u063a\u064a\u0631 \u0645\u0624\u0643\u062f\u0629. \u062a\u062d\u0642\u0642 \u0645\u0646 \u0627\u0644\u0639\u0644\u0627\u0645\u0629 \u0642\u0628\u0644 \u0627\u0644\u0643\u062a\u0627\u0628\u0629 \u0645\u062c\u062f\u062f\u064b\u0627.";
        if (english.equals("Save contact")) return "\u062d\u0641\u0638 \u062c\u0647\u0629 \u0627\u0644\u0627\u062a\u0635\u0627\u0644";
        if (english.equals("Contact saved")) return "\u062a\u0645 \u062d\u0641\u0638 \u062c\u0647\u0629 \u0627\u0644\u0627\u062a\u0635\u0627\u0644";
        if (english.equals("Resident")) return "\u0627\u0644\u0633\u0627\u0643\u0646";
        if (english.equals("Available")) return "\u0645\u062a\u0627\u062d";
        if (english.equals("Voice only")) return "\u0635\u0648\u062a \u0641\u0642\u0637";
        if (english.equals("Leave a message")) return "\u062a\u0631\u0643 \u0631\u0633\u0627\u0644\u0629";
        if (english.equals("Message to the resident")) return "\u0631\u0633\u0627\u0644\u0629 \u0625\u0644\u0649 \u0627\u0644\u0633\u0627\u0643\u0646";
        if (english.equals("Type your message…")) return "\u0627\u0643\u062a\u0628 \u0631\u0633\u0627\u0644\u062a\u0643\u2026";
        if (english.equals("Type your reply…")) return "\u0627\u0643\u062a\u0628 \u0631\u062f\u0643\u2026";
        if (english.equals("Your name or nickname (optional)")) return "\u0627\u0633\u0645\u0643 \u0623\u0648 \u0644\u0642\u0628\u0643 (\u0627\u062e\u062a\u064a\u0627\u0631\u064a)";
        if (english.equals("A visitor is waiting for a reply")) return "\u0632\u0627\u0626\u0631 \u064a\u0646\u062a\u0638\u0631 \u0627\u0644\u0631\u062f";
        if (english.equals("Whom would you like to contact?")) return "\u0628\u0645\u0646 \u062a\u0631\u064a\u062f \u0627\u0644\u062a\u0648\u0627\u0635\u0644\u061f";
        if (english.equals("Call ended.")) return "\u0627\u0646\u062a\u0647\u062a \u0627\u0644\u0645\u0643\u0627\u0644\u0645\u0629.";
        if (english.equals("Call declined.")) return "\u062a\u0645 \u0631\u0641\u0636 \u0627\u0644\u0645\u0643\u0627\u0644\u0645\u0629.";
        if (english.equals("End the current call first.")) return "\u0623\u0646\u0647\u0650 \u0627\u0644\u0645\u0643\u0627\u0644\u0645\u0629 \u0627\u0644\u062d\u0627\u0644\u064a\u0629 \u0623\u0648\u0644\u0627\u064b.";
        if (english.equals("Call sent. Waiting for the resident…")) return "\u062a\u0645 \u0625\u0631\u0633\u0627\u0644 \u0627\u0644\u0645\u0643\u0627\u0644\u0645\u0629. \u0628\u0627\u0646\u062a\u0638\u0627\u0631 \u0627\u0644\u0633\u0627\u0643\u0646\u2026";
        if (english.equals("Connection error.")) return "\u062e\u0637\u0623 \u0641\u064a \u0627\u0644\u0627\u062a\u0635\u0627\u0644.";
        if (english.equals("Connection closed.")) return "\u062a\u0645 \u0625\u063a\u0644\u0627\u0642 \u0627\u0644\u0627\u062a\u0635\u0627\u0644.";
        if (english.equals("Back to conversation")) return "\u0627\u0644\u0639\u0648\u062f\u0629 \u0625\u0644\u0649 \u0627\u0644\u0645\u062d\u0627\u062f\u062b\u0629";
        if (english.equals("Back to call")) return "\u0627\u0644\u0639\u0648\u062f\u0629 \u0625\u0644\u0649 \u0627\u0644\u0645\u0643\u0627\u0644\u0645\u0629";
        // Look up this text while it still contains "{seconds}", then substitute the number. A
        // string that already holds a number, such as "Try again in 30 seconds.", matches no
        // entry. The braced name is copied verbatim into the Arabic, so the code that fills it in
        // the English finds it here too.
        if (english.equals("Call limit reached. Try again in {seconds} seconds.")) return "\u062a\u0645 \u0628\u0644\u0648\u063a \u062d\u062f \u0627\u0644\u0645\u0643\u0627\u0644\u0645\u0627\u062a. \u062d\u0627\u0648\u0644 \u0645\u062c\u062f\u062f\u064b\u0627 \u0628\u0639\u062f {seconds} \u062b\u0627\u0646\u064a\u0629.";
        // The Arabic is the "Needs attention" translation further down, followed by ": {count}".
        // Changing the wording of one entry without the other leaves the two texts out of step.
        if (english.equals("Attention: {count}")) return "\u064a\u062d\u062a\u0627\u062c \u0627\u0647\u062a\u0645\u0627\u0645\u064b\u0627: {count}";
        if (english.equals("Home: this device has a local household link.")) return "Home: \u0647\u0630\u0627 \u0627\u0644\u062c\u0647\u0627\u0632 \u0645\u0631\u062a\u0628\u0637 \u0645\u062d\u0644\u064a\u064b\u0627 \u0628\u0645\u0646\u0632\u0644.";
        if (english.equals("Home: no current household link on this device yet.")) return "Home: \u0644\u0627 \u064a\u0648\u062c\u062f \u0631\u0628\u0637 \u062d\u0627\u0644\u064a \u0628\u0645\u0646\u0632\u0644 \u0639\u0644\u0649 \u0647\u0630\u0627 \u0627\u0644\u062c\u0647\u0627\u0632 \u0628\u0639\u062f.";
        if (english.equals("Private: this device has a local account link.")) return "Private: \u0647\u0630\u0627 \u0627\u0644\u062c\u0647\u0627\u0632 \u0645\u0631\u062a\u0628\u0637 \u0645\u062d\u0644\u064a\u064b\u0627 \u0628\u062d\u0633\u0627\u0628.";
        if (english.equals("Private: no current account link on this device yet.")) return "Private: \u0644\u0627 \u064a\u0648\u062c\u062f \u0631\u0628\u0637 \u062d\u0627\u0644\u064a \u0628\u062d\u0633\u0627\u0628 \u0639\u0644\u0649 \u0647\u0630\u0627 \u0627\u0644\u062c\u0647\u0627\u0632 \u0628\u0639\u062f.";
        if (english.equals("The call cannot be checked yet. Retrying.")) return "\u0644\u0627 \u064a\u0645\u0643\u0646 \u0627\u0644\u062a\u062d\u0642\u0642 \u0645\u0646 \u0627\u0644\u0645\u0643\u0627\u0644\u0645\u0629 \u0628\u0639\u062f. \u062c\u0627\u0631\u064d \u0625\u0639\u0627\u062f\u0629 \u0627\u0644\u0645\u062d\u0627\u0648\u0644\u0629.";
        if (english.equals("The call could not be answered. Try again while it is still active.")) return "\u062a\u0639\u0630\u0651\u0631 \u0627\u0644\u0631\u062f \u0639\u0644\u0649 \u0627\u0644\u0645\u0643\u0627\u0644\u0645\u0629. \u062d\u0627\u0648\u0644 \u0645\u062c\u062f\u062f\u064b\u0627 \u0645\u0627 \u062f\u0627\u0645\u062a \u0646\u0634\u0637\u0629.";
        if (english.equals("Needs attention")) return "\u064a\u062d\u062a\u0627\u062c \u0627\u0647\u062a\u0645\u0627\u0645\u064b\u0627";
        if (english.equals("Unread messages")) return "\u0627\u0644\u0631\u0633\u0627\u0626\u0644 \u063a\u064a\u0631 \u0627\u0644\u0645\u0642\u0631\u0648\u0621\u0629";
        if (english.equals("Seen")) return "\u062a\u0645\u062a \u0627\u0644\u0645\u0634\u0627\u0647\u062f\u0629";
        if (english.equals("Missed Home call")) return "\u0645\u0643\u0627\u0644\u0645\u0629 Home \u0641\u0627\u0626\u062a\u0629";
        if (english.equals("Missed video call")) return "\u0645\u0643\u0627\u0644\u0645\u0629 \u0641\u064a\u062f\u064a\u0648 \u0641\u0627\u0626\u062a\u0629";
        if (english.equals("Missed audio call")) return "\u0645\u0643\u0627\u0644\u0645\u0629 \u0635\u0648\u062a\u064a\u0629 \u0641\u0627\u0626\u062a\u0629";
        if (english.equals("Incoming audio call")) return "\u0645\u0643\u0627\u0644\u0645\u0629 \u0635\u0648\u062a\u064a\u0629 \u0648\u0627\u0631\u062f\u0629";
        if (english.equals("Introductions")) return "\u0637\u0644\u0628\u0627\u062a \u0627\u0644\u062a\u0639\u0627\u0631\u0641";
        if (english.equals("Messages waiting to transfer")) return "\u0631\u0633\u0627\u0626\u0644 \u062a\u0646\u062a\u0638\u0631 \u0627\u0644\u0646\u0642\u0644";
        if (english.equals("Unread on this device")) return "\u063a\u064a\u0631 \u0645\u0642\u0631\u0648\u0621\u0629 \u0639\u0644\u0649 \u0647\u0630\u0627 \u0627\u0644\u062c\u0647\u0627\u0632";
        // As with the other braced templates, substitute after the lookup. A count already
        // inserted, such as "3 unread Home messages", matches no entry and stays in English.
        if (english.equals("{count} unread Home messages")) return "{count} \u0645\u0646 \u0631\u0633\u0627\u0626\u0644 Home \u063a\u064a\u0631 \u0627\u0644\u0645\u0642\u0631\u0648\u0621\u0629";
        if (english.equals("Call at your door")) return "\u0645\u0643\u0627\u0644\u0645\u0629 \u0639\u0646\u062f \u0628\u0627\u0628\u0643";
        if (english.equals("Use Evsalio yourself")) return "\u0627\u0633\u062a\u062e\u062f\u0645 Evsalio \u0623\u064a\u0636\u064b\u0627";
        // This is the shorter sibling of the "NFC status is unknown" entry above, which adds a
        // clause about nothing having been written. Both are needed because matching is exact, and
        // neither text matches the other's key.
        if (english.equals("NFC status is unknown. Check again.")) return "\u062d\u0627\u0644\u0629 NFC \u063a\u064a\u0631 \u0645\u0639\u0631\u0648\u0641\u0629. \u062a\u062d\u0642\u0642 \u0645\u062c\u062f\u062f\u064b\u0627.";
        // Every phrase without an entry ends here, including the empty string, and comes back as
        // the same reference. Every translation above contains Arabic-script characters and no key
        // does, so a result equal to the input means no entry matched. The method never returns
        // null: a null argument has already thrown on the first comparison.
        return english;
    }
}
