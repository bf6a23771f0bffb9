package com.google.jplurk;

/** What every API call carries: the API key and the default language. */
public interface ISettings {

	String getApiKey();

	Lang getDefaultLang();

	public static class Simple implements ISettings {

		private final String apiKey;
		private final Lang lang;

		public Simple(String apiKey, Lang lang) {
			this.apiKey = apiKey;
			this.lang = lang;
		}

		public String getApiKey() {
			return apiKey;
		}

		public Lang getDefaultLang() {
			return lang;
		}
	}
}
