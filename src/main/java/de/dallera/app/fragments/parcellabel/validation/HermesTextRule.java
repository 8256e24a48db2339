/*
 * Defines allowed character sets for text fields and builds a rule from one. Each public constant
 * is the body of a regex character class. The constructor turns it into a pattern meaning "zero or
 * more allowed characters" and passes that pattern to RegexRule. On failure, doCreateErrorMessage
 * names the field in German and, when a matcher is given, appends the offending text.
 */
package de.dallera.app.fragments.parcellabel.validation;

import java.util.regex.Matcher;

import kotlin.text.StringsKt;

public final class HermesTextRule extends RegexRule {
   public static final HermesTextRule.Companion Companion = new HermesTextRule.Companion();
   /**
    * The private pieces show how the public sets are made. For example, HERMES_ADDRESS_EXTENSION
    * is letters, digits, basic special characters and the full supplement list.
    */
   private static final String BASIC_LATIN_LETTERS = "A-Za-z";
   private static final String BASIC_LATIN_NUMBERS = "0-9";
   private static final String BASIC_LATIN_SPECIAL = " !\"#$%&'()*+,\\-./:;=?@\\[\\\\\\]\\^_`";
   private static final String EMAIL_SPECIAL = "@!#$%&'*+\\-./=?^_`{|}~";
   public static final String HERMES_ADDRESS_EXTENSION = "A-Za-z0-9 !\"#$%&'()*+,\\-./:;=?@\\[\\\\\\]\\^_`äöüÄÖÜßÇéâàåçêëèïîìÅÉæÆôòûùÿáíóúñÑÁÂÀãÃðÐÊËÈıÍÎÏÓÔÒõÕþÞÚÛÙýÝ";
   public static final String HERMES_CITY = "A-Za-z0-9äöüÄÖÜßÇéâàåçêëèïîìÅÉæÆôòûùÿáíóúñÑÁÂÀãÃðÐÊËÈıÍÎÏÓÔÒõÕþÞÚÛÙýÝ./, \\-";
   public static final String HERMES_EMAIL = "A-Za-z0-9@!#$%&'*+\\-./=?^_`{|}~";
   public static final String HERMES_FIRST_NAME = "A-Za-z0-9äöüÄÖÜßÇéâàåçêëèïîìÅÉæÆôòûùÿáíóúñÑÁÂÀãÃðÐÊËÈıÍÎÏÓÔÒõÕþÞÚÛÙýÝ./ \\-";
   /**
    * This field is not final. The static block sets it to the basic set minus '+' and ';', and
    * Companion can overwrite it. A rule copies the string into its pattern when it is constructed,
    * so a later change only affects rules built after it.
    */
   public static String HERMES_LAST_NAME;
   public static final String HERMES_PASSWORD = "A-Za-z0-9 !\"#$%&'()*+,\\-./:;=?@\\[\\\\\\]\\^_`äöüÄÖÜß";
   public static final String HERMES_POSTAL_CODE = "0-9";
   public static final String HERMES_STREET = "A-Za-z0-9äöüÄÖÜßÇéâàåçêëèïîìÅÉæÆôòûùÿáíóúñÑÁÂÀãÃðÐÊËÈıÍÎÏÓÔÒõÕþÞÚÛÙýÝ.,\\- /";
   /**
    * The escaped hyphen keeps '@', '-' and '_' as single characters, not a range from '@' to '_'.
    */
   public static final String HERMES_USER_NAME = "A-Za-z0-9äöüÄÖÜß.@\\-_";
   private static final String SUPPLEMENT_LATIN_CHARACTERS = "äöüÄÖÜßÇéâàåçêëèïîìÅÉæÆôòûùÿáíóúñÑÁÂÀãÃðÐÊËÈıÍÎÏÓÔÒõÕþÞÚÛÙýÝ";
   private static final String SUPPLEMENT_LATIN_CHARACTERS_GERMAN = "äöüÄÖÜß";

   /**
    * Example: new HermesTextRule("PLZ", HERMES_POSTAL_CODE) passes the pattern "[0-9]*" to
    * RegexRule.
    */
   public HermesTextRule(String name, String characterSet) {
      super(name, "[" + characterSet + "]*");
   }

   @Override
   protected String doCreateErrorMessage(String name, Matcher matcher) {
      StringBuilder message = new StringBuilder();
      message.append(name);
      message.append(" enthält nicht erlaubte Zeichen!");
      String details;
      if (matcher != null) {
         StringBuilder detailsBuilder = new StringBuilder();
         detailsBuilder.append(" (");
         // If the matcher uses this rule's pattern, removing every match deletes the runs of
         // allowed characters and leaves only the disallowed ones. For example, "Müller§" checked
         // against HERMES_LAST_NAME gives " (§)".
         details = matcher.replaceAll("");
         detailsBuilder.append(details);
         detailsBuilder.append(')');
         details = detailsBuilder.toString();
      } else {
         details = "";
      }

      return message.append(details).toString();
   }

   static {
      // basic latin special characters without '+' and ';'
      HERMES_LAST_NAME = "A-Za-z0-9" + StringsKt.replace(StringsKt.replace(" !\"#$%&'()*+,\\-./:;=?@\\[\\\\\\]\\^_`", "+", "", false), ";", "", false) + "äöüÄÖÜßÇéâàåçêëèïîìÅÉæÆôòûùÿáíóúñÑÁÂÀãÃðÐÊËÈıÍÎÏÓÔÒõÕþÞÚÛÙýÝ";
   }

   public static final class Companion {
      private Companion() {
      }

      public final String getHERMES_LAST_NAME() {
         return HermesTextRule.HERMES_LAST_NAME;
      }

      public final void setHERMES_LAST_NAME(String value) {
         HermesTextRule.HERMES_LAST_NAME = value;
      }
   }
}
