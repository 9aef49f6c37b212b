package com.syrorio.shelp.common;

import com.syrorio.SafeResourceBundle;
import utils.stream.StreamUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import jwrapper.jwutils.JWInstallApp;
import jwrapper.jwutils.JWSystem;

/**
 * Holds the process-wide translation bundle in DEFLANG. Secondary translations attach to whatever
 * DEFLANG currently is, so load the main file first.
 */
public class Language {

	private static final String ALL_LANGUAGES = "en,de,es,fr,it,nl,pt,sv";

	/**
	 * Starts as an empty bundle so DEFLANG is never null before loading.
	 */
	public static SafeResourceBundle DEFLANG = SafeResourceBundle.getEmptyBundle();

	/**
	 * Raw bytes of the file last loaded into DEFLANG.
	 */
	public static byte DEFLANG_SRC[] = null;

	/**
	 * The language actually loaded, which can be "en" after a fallback.
	 */
	public static String DEFLANG_ID = "en";

	public static void main(String args[]) throws IOException {
		loadTranslations();
		downloadSecondaryTranslations("http://translations.example:5401");
	}

	public static String get(String key) {
		return DEFLANG.getString(key);
	}

	public static String get(String key, Object arguments[]) {
		return DEFLANG.getString(key, arguments);
	}

	public static boolean isUTF8(String language) {
		if (language == null)
			return false;
		return "de,nl,pt,sv".contains(language);
	}

	public static boolean isSupportedLanguage(String language) {
		if (language == null) {
			return false;
		} else {
			String supportedLanguages[] = JWSystem.getSupportedLanguages();
			int count = supportedLanguages.length;
			for (int i = 0; i < count; i++) {
				String lang = supportedLanguages[i];
				if (lang != null && lang.equalsIgnoreCase(language))
					return true;
			}

			return false;
		}
	}

	/**
	 * Resolution order: the installer's chosen language if supported, else "en" if supported, else
	 * the first supported language, else "en".
	 */
	public static String getSelectedLanguage() throws IOException {
		String requestedLanguage = JWInstallApp.getChosenLanguage();
		if (requestedLanguage != null) {
			requestedLanguage = requestedLanguage.trim();
			if (!isSupportedLanguage(requestedLanguage))
				requestedLanguage = null;
		}
		if (requestedLanguage == null)
			if (isSupportedLanguage("en")) {
				requestedLanguage = "en";
			} else {
				String supportedLanguages[] = JWSystem.getSupportedLanguages();
				System.out.println(supportedLanguages);
				if (supportedLanguages.length > 0)
					requestedLanguage = supportedLanguages[0];
				else
					requestedLanguage = "en";
			}
		System.out.println((new StringBuffer("[Language] Got requested language: "))
				.append(requestedLanguage).toString());
		return requestedLanguage;
	}

	public static void loadTranslations() throws IOException {
		File appFolder = JWSystem.getAppFolder();
		loadTranslationsFrom(appFolder, getSelectedLanguage());
	}

	public static void loadCachedSecondaryTranslations() throws IOException {
		System.out.println("[Language] Loading alternative translations from disk");
		File altFile = getAlternativeLanguageFile();
		if (!altFile.exists()) {
			return;
		}
		BufferedInputStream bis = new BufferedInputStream(new FileInputStream(altFile));
		try {
			byte languageFileBytes[] = StreamUtils.readAll(bis);
			SafeResourceBundle customBundle = new SafeResourceBundle(new ByteArrayInputStream(languageFileBytes));
			DEFLANG.setSubstitutionBundle(customBundle);
		} finally {
			bis.close();
		}
	}

	/**
	 * If appFolder has no translations folder, ./lib/translations relative to the working
	 * directory is used instead. A missing language file falls back to en.txt.
	 */
	public static void loadTranslationsFrom(File appFolder, String requestedLanguage) throws IOException {
		System.out.println((new StringBuffer("[Language] Loading language: ")).append(requestedLanguage).append(" from: ")
				.append(appFolder.getName()).toString());
		File translationsFolder = new File(appFolder, "translations");
		if (!translationsFolder.exists())
			translationsFolder = new File("./lib/translations");
		File desiredTranslation = new File(translationsFolder, (new StringBuffer(String.valueOf(requestedLanguage)))
				.append(".txt").toString());
		if (!desiredTranslation.exists()) {
			requestedLanguage = "en";
			desiredTranslation = new File(translationsFolder, (new StringBuffer(String.valueOf(requestedLanguage)))
					.append(".txt").toString());
		}
		BufferedInputStream fin = new BufferedInputStream(new FileInputStream(desiredTranslation));
		byte languageFileBytes[] = null;
		try {
			languageFileBytes = StreamUtils.readAll(fin);
		} finally {
			fin.close();
		}
		System.out.println((new StringBuffer("[Language] Processing language file (size= "))
				.append(languageFileBytes.length).append(") ...").toString());
		// This replaces DEFLANG with a new bundle, so any secondary translations must be loaded
		// after this call.
		DEFLANG = new SafeResourceBundle(new ByteArrayInputStream(languageFileBytes));
		DEFLANG_SRC = languageFileBytes;
		DEFLANG_ID = requestedLanguage;
	}

	public static String getAllSupportedLanguages() {
		return ALL_LANGUAGES;
	}

	/**
	 * Path is translations/<language>_alt.txt under the app folder.
	 */
	private static File getAlternativeLanguageFile() throws IOException {
		File appFolder = JWSystem.getAppFolder();
		String selectedLanguage = getSelectedLanguage();
		File newFile = new File(appFolder, (new StringBuffer("translations/"))
				.append(selectedLanguage).append("_alt.txt").toString());
		return newFile;
	}

	/**
	 * Fetches <codebase>/translations_user/<language>.txt. The trailing slash is added first so
	 * the path joins correctly.
	 */
	public static void downloadSecondaryTranslations(String codebase) throws IOException {
		if (!codebase.endsWith("/"))
			codebase = (new StringBuffer(String.valueOf(codebase))).append("/").toString();
		System.out.println("[CommonHelpUtil] Retrieving customised language file");
		String url = (new StringBuffer(String.valueOf(codebase))).append("translations_user/").append(getSelectedLanguage())
				.append(".txt").toString();
		System.out.println((new StringBuffer("[CommonHelpUtil] Querying ")).append(url).toString());
		System.out.println((new StringBuffer("[Language] Querying for updated user translations from ")).append(url)
				.toString());
		File altFile = getAlternativeLanguageFile();
		URL urlobj = new URL(url);
		URLConnection urlobjc = urlobj.openConnection();
		// Skips URL caching so a changed server copy is seen. The local file cache below is the
		// only reuse.
		urlobjc.setUseCaches(false);
		int length = urlobjc.getContentLength();
		// No content or an unknown length (-1) removes the cached copy and loads no secondary
		// translations.
		if (length <= 0) {
			if (altFile.exists())
				altFile.delete();
			return;
		}
		long lastModified = urlobjc.getLastModified();
		byte languageFileBytes[] = null;
		// reuse the cached copy when its timestamp matches the server's
		if (altFile.exists() && lastModified == altFile.lastModified()) {
			System.out.println("[Language] Loading alternative translations from disk");
			BufferedInputStream bis = new BufferedInputStream(new FileInputStream(altFile));
			try {
				languageFileBytes = StreamUtils.readAll(bis);
			} finally {
				bis.close();
			}
		} else {
			System.out.println("[Language] Need to redownload alternative translations");
			InputStream urlin = urlobjc.getInputStream();
			try {
				languageFileBytes = StreamUtils.readAll(urlin);
			} finally {
				urlin.close();
			}
			System.out.println((new StringBuffer("[Language] Downloaded ")).append(languageFileBytes.length)
					.append(" bytes").toString());
			if (languageFileBytes == null || languageFileBytes.length == 0) {
				if (altFile.exists())
					altFile.delete();
				return;
			}
			// A failed save is only printed. The downloaded bytes are still applied below.
			try {
				System.out.println((new StringBuffer("[Language] Saving to ")).append(altFile).toString());
				BufferedOutputStream fout = new BufferedOutputStream(new FileOutputStream(altFile));
				try {
					fout.write(languageFileBytes);
				} finally {
					fout.close();
				}
				altFile.setLastModified(lastModified);
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}
		SafeResourceBundle customBundle = new SafeResourceBundle(new ByteArrayInputStream(languageFileBytes));
		DEFLANG.setSubstitutionBundle(customBundle);
	}
}
