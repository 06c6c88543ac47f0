/*
 * Classifies link strings into a LinkType by testing them against regular expressions in a fixed
 * priority order. It also turns a typed link into an Intent wrapped in a LinkHolder, which getItem
 * can attach to a greendroid list item. getLinkType keeps state: the first link that matches no
 * known service becomes WEBSITE, and every later one becomes OTHER_WEBSITE until reset() is
 * called. An instance should therefore be reset before it classifies a new set of links.
 * getFastAudioLinkType is a cheaper substring check for the three audio services. getIntentHolder
 * sends SoundCloud, Deezer and Spotify links to a modal audio player, and other links to dial,
 * send or view intents.
 */
package com.allevan.android.goevent.goframework.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.allevan.android.goevent.derivation.FeatureHelper;
import com.allevan.android.goevent.gcframework.widget.item.LinkItem;
import com.allevan.android.goevent.goframework.GOBlurModalOneFragmentActivity;
import com.allevan.android.goevent.goframework.audio.GOAudioConstants;
import com.allevan.android.goevent.modules.base.audio.player.AudioPlayerFullFragment;
import com.allevan.android.goevent.modules.base.audio.streamingservice.deezer.DeezerUtils;

import greendroid.widget.item.Item;

import java.util.regex.Pattern;

public class GOLinkRecognizer {

	public static final String SOUNDCLOUC_LINK = "soundcloud";
	public static final String DEEZER_LINK = "deezer";
	public static final String SPOTIFY_LINK = "spotify";

	/**
	 * Set by the first unmatched link in getLinkType and cleared only by reset(); this flag is
	 * what separates WEBSITE from OTHER_WEBSITE.
	 */
	private boolean websiteFound;
	
	/**
	 * Every pattern is used with matches(), so the leading and trailing .* are what let a service
	 * name appear anywhere in the link; matching is case-sensitive, so "YouTube.com" does not hit
	 * youtubePattern.
	 */
	private static Pattern twitterPattern = Pattern.compile(".*twitter.*");
	private static Pattern facebookPattern = Pattern.compile(".*facebook.*");
	private static Pattern instagramPattern = Pattern.compile(".*instagram.*");
	private static Pattern mySpacePattern = Pattern.compile(".*myspace.*");
	private static Pattern dailymotionPattern = Pattern.compile(".*dailymotion.*");
	private static Pattern vimeoPattern = Pattern.compile(".*vimeo.*");
	private static Pattern youtubePattern = Pattern.compile(".*(youtube|youtu\\.be).*");
	private static Pattern soundcloudPattern = Pattern.compile(".*soundcloud.*");
	private static Pattern deezerPattern = Pattern.compile(".*deezer.*");
	/**
	 * Accepts either a spotify: URI or a spotify.com web URL pointing at a track, artist, album or
	 * playlist (optionally under a user), e.g. "spotify:album:42" or "open.spotify.com/album/42".
	 */
	private static Pattern spotifyUrlPattern = Pattern.compile("(spotify:(track|artist|album|(user:.+:)?playlist):.+)|(.*spotify\\.com/(track|artist|album|(user/.+/)?playlist)/.+)");
	private static Pattern spotifyPattern = Pattern.compile("(spotify:.+)|(.*spotify.*)");
	private static Pattern arteLivePattern = Pattern.compile(".*arte\\.tv.*");
	/**
	 * An optional leading plus followed by digits, dots, dashes and whitespace, e.g. "+33 1
	 * 23.45-67".
	 */
	private static Pattern telPattern = Pattern.compile("\\+?[\\d\\.\\-\\s]*");
	private static Pattern mailPattern = Pattern.compile("[A-Z0-9a-z\\._%\\+\\-]+@[A-Za-z0-9\\.\\-]+\\.[A-Za-z]{2,4}");
	private static Pattern itunesPattern = Pattern.compile(".*itunes\\.apple\\.com.*");

	private static Pattern bandcampPattern = Pattern.compile(".*bandcamp.*");
	private static Pattern bandpagePattern = Pattern.compile(".*bandpage.*");
	private static Pattern beatportPattern = Pattern.compile(".*beatport.*");
	private static Pattern cultureboxPattern = Pattern.compile(".*culturebox.francetvinfo.fr.*");
	private static Pattern lastfmPattern = Pattern.compile(".*last.fm.*");
	private static Pattern mixcloudPattern = Pattern.compile(".*mixcloud.*");
	private static Pattern musicbrainzPattern = Pattern.compile(".*musicbrainz.*");
	private static Pattern napsterPattern = Pattern.compile(".*napster.*");
	private static Pattern openAuraPattern = Pattern.compile(".*openaura.*");
	private static Pattern pandoraPattern = Pattern.compile(".*pandora.*");
	private static Pattern redBullMusicAcademyPattern = Pattern.compile(".*redbullmusicacademy.*");
	private static Pattern residentAdvisorPattern = Pattern.compile(".*residentadvisor.*");
	private static Pattern vevoPattern = Pattern.compile(".*vevo.*");
	private static Pattern wikipediaPattern = Pattern.compile(".*wikipedia.*");

	private static Pattern fnacSpectaclesPattern = Pattern.compile(".*(fnacspectacles\\.com|/manifestation/).*");

	/**
	 * Branches are tried top to bottom and the first hit wins, so the order settles overlaps:
	 * "youtube.com/watch?v=facebook" is YOUTUBE because YouTube is tested before Facebook. An
	 * empty or null link is UNKNOWN and leaves websiteFound untouched.
	 */
	public LinkType getLinkType(final CharSequence link) {
		LinkType type;

		if (TextUtils.isEmpty(link)) {
			type = LinkType.UNKNOWN;
		} else if (youtubePattern.matcher(link).matches()) {
			type = LinkType.YOUTUBE;
		} else if (vimeoPattern.matcher(link).matches()) {
			type = LinkType.VIMEO;
		} else if (dailymotionPattern.matcher(link).matches()) {
			type = LinkType.DAILYMOTION;
		} else if (twitterPattern.matcher(link).matches()) {
			type = LinkType.TWITTER;
		} else if (facebookPattern.matcher(link).matches()) {
			type = LinkType.FACEBOOK;
		} else if (instagramPattern.matcher(link).matches()) {
			type = LinkType.INSTAGRAM;
		} else if (mySpacePattern.matcher(link).matches()) {
			type = LinkType.MY_SPACE;
		} else if (soundcloudPattern.matcher(link).matches()) {
			type = LinkType.SOUNDCLOUD;
		} else if (deezerPattern.matcher(link).matches()) {
			type = LinkType.DEEZER;
		} else if (spotifyPattern.matcher(link).matches()) {
			// Any link that mentions spotify stops the chain here. Only a recognised track,
			// artist, album or playlist form becomes SPOTIFY, so "spotify.com/about" ends as
			// UNKNOWN rather than falling through to WEBSITE.
			if (spotifyUrlPattern.matcher(link).matches()) {
				type = LinkType.SPOTIFY;
			} else {
				type = LinkType.UNKNOWN;
			}
		}  else if (arteLivePattern.matcher(link).matches()) {
			type = LinkType.ARTE_LIVE_WEB;
		} else if (telPattern.matcher(link).matches()) {
			type = LinkType.TEL;
		} else if (mailPattern.matcher(link).matches()) {
			type = LinkType.MAIL;
		} else if (itunesPattern.matcher(link).matches()) {
			type = LinkType.UNKNOWN;
		} else if (bandcampPattern.matcher(link).matches()){
			type = LinkType.BANDCAMP;
		}else if (bandpagePattern.matcher(link).matches()) {
			type = LinkType.BANDPAGE;
		} else if (beatportPattern.matcher(link).matches()) {
			type = LinkType.BEATPORT;
		} else if (cultureboxPattern.matcher(link).matches()){
			type = LinkType.CULTUREBOX;
		} else if (lastfmPattern.matcher(link).matches()) {
			type = LinkType.LASTFM;
		} else if (mixcloudPattern.matcher(link).matches()) {
			type = LinkType.MIXCLOUD;
		} else if (musicbrainzPattern.matcher(link).matches()) {
			type = LinkType.MUSICBRAINZ;
		} else if (napsterPattern.matcher(link).matches()) {
			type = LinkType.NAPSTER;
		} else if (openAuraPattern.matcher(link).matches()) {
			type = LinkType.OPENAURA;
		} else if (pandoraPattern.matcher(link).matches()) {
			type = LinkType.PANDORA;
		} else if (redBullMusicAcademyPattern.matcher(link).matches()) {
			type = LinkType.REDBULLMUSICACADEMY;
		} else if (residentAdvisorPattern.matcher(link).matches()) {
			type = LinkType.RESIDENTADVISOR;
		} else if (vevoPattern.matcher(link).matches()) {
			type = LinkType.VEVO;
		} else if (wikipediaPattern.matcher(link).matches()) {
			type = LinkType.WIKIPEDIA;
		} else if (!websiteFound) {
			type = LinkType.WEBSITE;
			websiteFound = true;
		} else {
			type = LinkType.OTHER_WEBSITE;
		}
		return type;
	}

	/**
	 * Returns the audio LinkType for a given URL
	 */
	public LinkType getFastAudioLinkType(final String initialUrl) {
		LinkType type;

		// Uses plain case-sensitive substring checks instead of the regex chain, so any URL
		// containing "deezer", "soundcloud" or "spotify" is accepted. Deezer is tested first, so a
		// URL containing both deezer and soundcloud is DEEZER.
		if (TextUtils.isEmpty(initialUrl)){
			type = LinkType.UNKNOWN;
		}else if (!TextUtils.isEmpty("YOUR_DEEZER_APP_ID") && initialUrl.contains(DEEZER_LINK)) {
			type = LinkType.DEEZER;
		} else if (!TextUtils.isEmpty("YOUR_SOUNDCLOUD_CLIENT_ID") && initialUrl.contains(SOUNDCLOUC_LINK)) {
			type = LinkType.SOUNDCLOUD;
		} else if (initialUrl.contains(SPOTIFY_LINK)) {
			type = LinkType.SPOTIFY;
		} else {
			type = LinkType.UNKNOWN;
		}

		return type;
	}

	/**
	 * True when the whole string contains fnacspectacles.com or a "/manifestation/" path segment.
	 */
	public static boolean isFnacSpectaclesUrl(final CharSequence url) {
		return fnacSpectaclesPattern.matcher(url).matches();
	}

	/**
	 * Clears the WEBSITE flag, so the next unmatched link passed to getLinkType is again WEBSITE.
	 */
	public void reset()
	{
		websiteFound = false;
	}

	/**
	 * Values returned by getLinkType and getFastAudioLinkType and stored in LinkHolder.type.
	 */
	public enum LinkType {

		UNKNOWN,
		TWITTER,
		FACEBOOK,
		INSTAGRAM,
		MY_SPACE,
		DAILYMOTION,
		VIMEO,
		YOUTUBE,
		WEBSITE,
		OTHER_WEBSITE,
		SOUNDCLOUD,
		DEEZER,
		SPOTIFY,
		ARTE_LIVE_WEB,
		TEL,
		MAIL,
		BANDCAMP,
		BANDPAGE,
		BEATPORT,
		CULTUREBOX,
		LASTFM,
		MIXCLOUD,
		MUSICBRAINZ,
		NAPSTER,
		OPENAURA,
		PANDORA,
		REDBULLMUSICACADEMY,
		RESIDENTADVISOR,
		VEVO,
		WIKIPEDIA,
		RDIO,
	}

	/**
	 * Creates a greendroid LinkItem based on the type of link and the name of the link.
	 * The item is tagged with a LinkHolder holding the Intent that opens the link.
	 * @param linkType is the type of link
	 * @param originalLink is the link to open
	 * @param drawableHrefName is the name of the drawable of the link
	 * @param hrefName is the name of the link
	 * @return Item or null
	 */
	public static Item getItem(final Context context, final LinkType linkType, final String originalLink, final String drawableHrefName, final String hrefName) {

		Item item = null;

		// All three arguments are required, but drawableHrefName only has to be non-null and may
		// be empty. getIntentHolder applies the same non-empty checks on originalLink and
		// hrefName, so the tag set here is never null.
		if (!TextUtils.isEmpty(originalLink) && drawableHrefName != null && !TextUtils.isEmpty(hrefName)) {
			item = new LinkItem(hrefName, drawableHrefName);
			item.setTag(getIntentHolder(context,linkType, originalLink, hrefName));
		}

		return item;
	}

	public static LinkHolder getIntentHolder(final Context context, final LinkType linkType, final String originalLink, final String name) {
		final LinkHolder holder;

		// Returns null when the link or the name is empty. linkType must be non-null, since a
		// switch on a null enum throws NullPointerException.
		if (!TextUtils.isEmpty(originalLink) && !TextUtils.isEmpty(name)) {
			final String link;
			switch (linkType) {
			case SPOTIFY:
			case MAIL:
				link = originalLink;
				break;
			case TEL:
				// Leading and trailing spaces are trimmed and dots and dashes are removed, but
				// inner spaces stay: " +33 1 23.45-67" becomes "tel:+33 1 234567".
				link = "tel:" + originalLink.trim().replaceAll("\\.", "").replaceAll("-", "");
				break;
			default:
				if (!originalLink.startsWith("http://") && !originalLink.startsWith("https://")) {
					link = "http://" + originalLink;
				} else {
					link = originalLink;
				}
			}

			Intent intentLink = null;
			// The three audio branches build the same modal AudioPlayerFullFragment intent and
			// differ only in AUDIO_TYPE. Playback starts paused (PLAYING false), analytics are
			// turned off and the modal background is blurred.
			if (linkType == LinkType.SOUNDCLOUD && !TextUtils.isEmpty("YOUR_SOUNDCLOUD_CLIENT_ID")) {
				final Bundle audioArgs = new Bundle();
				audioArgs.putBoolean("com.allevan.android.goevent.args.PLAYING", false);
				audioArgs.putSerializable("com.allevan.android.goevent.args.AUDIO_TYPE", GOAudioConstants.AudioType.AudioTypeSoundcloud);
				audioArgs.putString("com.allevan.android.goevent.args.AUDIO_URL", link);				
				audioArgs.putBoolean("com.allevan.android.goevent.goframework.args.NO_ANALYTICS", true);
				intentLink = FeatureHelper.createModalFragmentActivity(
						context, GOBlurModalOneFragmentActivity.class,
						AudioPlayerFullFragment.class, audioArgs);
				intentLink.putExtra("com.allevan.android.goevent.gcframework.extra.BLUR_BACKGROUND", true);
			} else if (linkType == LinkType.DEEZER && !TextUtils.isEmpty("YOUR_DEEZER_APP_ID")) {
				final Bundle audioArgs = new Bundle();
				audioArgs.putBoolean("com.allevan.android.goevent.args.PLAYING", false);
				// The Deezer sub-type is decided from the original link, while AUDIO_URL gets the
				// normalised link.
				if (DeezerUtils.isRadioUrl(originalLink)) {
					audioArgs.putSerializable("com.allevan.android.goevent.args.AUDIO_TYPE", GOAudioConstants.AudioType.AudioTypeDeezerLive);
				} else if (DeezerUtils.isRadioArtistUrl(originalLink)) {
					audioArgs.putSerializable("com.allevan.android.goevent.args.AUDIO_TYPE", GOAudioConstants.AudioType.AudioTypeDeezerArtistLive);
				} else {
					audioArgs.putSerializable("com.allevan.android.goevent.args.AUDIO_TYPE", GOAudioConstants.AudioType.AudioTypeDeezerPlaylist);
				}
				audioArgs.putString("com.allevan.android.goevent.args.AUDIO_URL", link);
				audioArgs.putBoolean("com.allevan.android.goevent.goframework.args.NO_ANALYTICS", true);
				intentLink = FeatureHelper.createModalFragmentActivity(
						context, GOBlurModalOneFragmentActivity.class,
						AudioPlayerFullFragment.class, audioArgs);
				intentLink.putExtra("com.allevan.android.goevent.gcframework.extra.BLUR_BACKGROUND", true);
			} else if (linkType == LinkType.SPOTIFY) {
				final Bundle audioArgs = new Bundle();
				audioArgs.putBoolean("com.allevan.android.goevent.args.PLAYING", false);
				audioArgs.putSerializable("com.allevan.android.goevent.args.AUDIO_TYPE", GOAudioConstants.AudioType.AudioTypeSpotify);
				audioArgs.putString("com.allevan.android.goevent.args.AUDIO_URL", link);
				audioArgs.putBoolean("com.allevan.android.goevent.goframework.args.NO_ANALYTICS", true);
				intentLink = FeatureHelper.createModalFragmentActivity(
						context, GOBlurModalOneFragmentActivity.class,
						AudioPlayerFullFragment.class, audioArgs);
				intentLink.putExtra("com.allevan.android.goevent.gcframework.extra.BLUR_BACKGROUND", true);
			}
			else if (linkType == LinkType.MAIL) {
				// The address goes into EXTRA_EMAIL as a one-element array, the String[] form that
				// ACTION_SEND expects.
				intentLink = new Intent(Intent.ACTION_SEND);
				intentLink.setType("plain/text");
				intentLink.putExtra(Intent.EXTRA_EMAIL, new String[]{link});
			}
			else if (linkType == LinkType.TEL) {
				intentLink = new Intent(Intent.ACTION_DIAL, Uri.parse(link));
			}
			else {
				intentLink = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
			}
			holder = new LinkHolder();
			holder.intent = intentLink;
			// Keeps the caller's original string, not the normalised one used in the intent.
			holder.link = originalLink;
			holder.type = linkType;
		} else {
			holder = null;
		}
		return holder;
	}

	/**
	 * Tag object attached by getItem: intent opens the link and type records how the link was
	 * classified.
	 */
	public static class LinkHolder {
		public Intent intent;
		public String link;
		public LinkType type;
	}
}
