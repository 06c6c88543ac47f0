/*
 * Models one Google Map marker tied to a venue and draws its pin icon. A factory method adds the
 * map marker, and the venue data lives in a nested VenueInfos object that Gson reads through its
 * SerializedName keys. setSelected builds the icon by tinting a pin resource, laying a tag image
 * or a white disc on it, adding a shadow, and caching the result under a key made from the tag and
 * the selection state. The search interface methods expose the same venue data, with null text
 * turned into empty strings.
 */
package com.allevan.android.goevent.modules.googlemap;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.SparseArray;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.gson.annotations.SerializedName;
import com.allevan.android.goevent.R;
import com.allevan.android.goevent.gcframework.ImageCache;
import com.allevan.android.goevent.goframework.manager.GOColorManager;
import com.allevan.android.goevent.goframework.manager.GOImageManager;
import com.allevan.android.goevent.goframework.manager.GOTagManager;
import com.allevan.android.goevent.goframework.search.venue.SearchableVenueInterface;
import com.allevan.android.goevent.goframework.sqlite.SQLiteColumns;
import com.allevan.android.goevent.goframework.util.GOUtils;

import java.io.Serializable;
import java.util.Locale;

public class GOMarker implements SearchableVenueInterface,Serializable {

    /*
    *   Static
    * */
    public static final String MAPS_TAG_IMG_FMT = "venuetag_%s_%s";
    /**
     * Both formats take the tag id and then its image suffix, so id 12 with suffix "a" gives
     * "venuetag_large_12_a" here; Locale.US keeps the digits in ASCII whatever the device locale.
     */
    public static final String MAPS_TAG_FOOTER_IMG_FMT = "venuetag_large_%s_%s";


    /**
     * Returns null when the image manager has no image for the key; otherwise it returns a new
     * ARGB bitmap the same size as the tag image. The cast throws ClassCastException if the
     * manager returns a Drawable that is not a BitmapDrawable.
     */
    public static final BitmapDrawable getTagDrawable(Context context, int venueTagId, String venueTagSuffix) {
        BitmapDrawable out = null;

        BitmapDrawable drawable = (BitmapDrawable) GOImageManager.from(context).getImageDrawable(String.format(Locale.US, MAPS_TAG_IMG_FMT, venueTagId, venueTagSuffix));
        if (drawable != null) {
            Bitmap src = drawable.getBitmap();

            Bitmap dest = Bitmap.createBitmap(src.getWidth(),
                    src.getHeight(), Bitmap.Config.ARGB_8888);

            Canvas canvas = new Canvas(dest);

            RectF rectF = new RectF(0, 0, src.getWidth(), src.getHeight());

            Paint paint = new Paint();
            paint.setColor(Color.WHITE);
            paint.setAntiAlias(true);

            // The white oval fills the whole bitmap and goes under the tag image, so transparent
            // parts of the tag show white inside the ellipse and stay clear outside it.
            canvas.drawOval(rectF, paint);
            canvas.drawBitmap(src, 0, 0, null);

            out = new BitmapDrawable(context.getResources(), dest);
        }
        return out;
    }

    public Drawable getTagFooterDrawable(Context context) {
        Drawable out = null;
        if (getTag() != null || getTag() instanceof GOTagManager.VenueTag) {
            final GOTagManager.VenueTag tag = (GOTagManager.VenueTag) getTag();
            // The footer image uses the large key format with the same id and suffix as the pin
            // image.
            out = GOImageManager.from(context).getImageDrawable(String.format(Locale.US, MAPS_TAG_FOOTER_IMG_FMT, tag.getId(), tag.imageSuffix));
        }
        return out;
    }


    /**
     * Keyed by ARGB color, so each tint color gets one PorterDuff filter that later pins reuse.
     */
    private static SparseArray<ColorFilter> colorFilters = new SparseArray<>();
    /**
     * Shared by all instances; tintedPinBitmap sets its filter again on every call before drawing.
     */
    private static Paint tintPaint = new Paint();

    private static ColorFilter getColorFilter(int color) {
        ColorFilter filter = colorFilters.get(color);
        if (filter == null) {
            filter = new PorterDuffColorFilter(color,PorterDuff.Mode.SRC_IN);
            colorFilters.put(color,filter);
        }
        return filter;
    }

    /**
     * The marker gets only a position, so the venue id stays 0 and the title and subtitle stay
     * null.
     */
    public static GOMarker create(GoogleMap gMap,final LatLng latLng) {
        Marker marker = gMap.addMarker(new MarkerOptions().position(latLng));
        return new GOMarker(marker);
    }

    public static GOMarker create(GoogleMap gMap,final VenueInfos venueInfos) {
        // Checked before addMarker, so bad data throws without leaving a stray marker on the map.
        if (venueInfos.latitude == null || venueInfos.longitude == null) {
            throw new IllegalArgumentException(
                    "Latittude or Longitude cannot be null in VenueInfos");
        }

        Marker marker = gMap.addMarker(new MarkerOptions().position(
                new LatLng(venueInfos.latitude,venueInfos.longitude)
        ));

        return new GOMarker(marker,venueInfos);
    }

    /**
     * Only the ordinal is used, in the cache key: SELECTED is 0 and NORMAL is 1.
     */
    protected enum MarkerType {SELECTED, NORMAL}

    /*
    *   Members
    * */
    @SerializedName("venue_detail_type") private int venueDetailType = SQLiteColumns.Venue.DetailType.NONE.getType();
    @SerializedName("landmark") private boolean landmark;

    @SerializedName("venue_infos") private VenueInfos venueInfos;

    private GOTagManager.VenueTag tag;
    /**
     * Transient, so Java serialization and Gson both skip it, and a deserialized copy has a null
     * marker that any marker call would fail on.
     */
    private final transient Marker marker;

    /*
    *   Constructor
    * */
    GOMarker(final Marker marker) {
        // Uses the private VenueInfos constructor: id 0, sort order Integer.MAX_VALUE, and
        // coordinates copied from the marker only when it has a position.
        this.venueInfos = new VenueInfos();
        if (marker != null && marker.getPosition() != null) {
            this.venueInfos.latitude = marker.getPosition().latitude;
            this.venueInfos.longitude = marker.getPosition().longitude;
        }
        this.marker = marker;
    }

    GOMarker(final Marker marker,final VenueInfos venueInfos) {
        this.venueInfos = venueInfos;
        this.marker = marker;
        // Title and snippet are copied once here; the venue setters below change only the stored
        // data and not the marker's info window.
        this.marker.setTitle(venueInfos.venueTitle);
        this.marker.setSnippet(venueInfos.venueSubtitle);
    }

    public void setIcon(BitmapDescriptor bitmapDescriptor) {
        this.marker.setIcon(bitmapDescriptor);
    }

    public String getId() {
        return marker.getId();
    }

    public void setVenueId(int venueId) {
        this.venueInfos.venueId = venueId;
    }

    public void setVenueTitle(String venueTitle) {
        this.venueInfos.venueTitle = venueTitle;
    }

    public void setVenueSubtitle(String venueSubtitle) {
        this.venueInfos.venueSubtitle = venueSubtitle;
    }

    public void setVenueDetailType(int venueDetailType) {
        this.venueDetailType = venueDetailType;
    }

    public int getVenueDetailType() {
        return venueDetailType;
    }

    public void setLandmark(boolean landmark) {
        this.landmark = landmark;
    }

    /**
     * Unboxes a Double, so this throws NullPointerException while the coordinates are unset, for
     * example after construction from a null marker.
     */
    public double getLatitude() {
        return venueInfos.getLatitude();
    }

    public double getLongitude() {
        return venueInfos.getLongitude();
    }

    public void setVenuePhotoSuffix(String venuePhotoSuffix) {
        this.venueInfos.venuePhotoSuffix = venuePhotoSuffix;
    }

    public void setVenueSortOrder(final int sortOrder) {
        this.venueInfos.venueSortOrder = sortOrder;
    }

    public void setTag(final GOTagManager.VenueTag tag) {
        this.tag = tag;
    }

    public void remove() {
        this.marker.remove();
    }

    public Marker getMarker() {
        return marker;
    }

    public void setVisible(final boolean isVisible) {
        this.marker.setVisible(isVisible);
    }

    public String getVenueTitle() {
        return this.venueInfos.venueTitle;
    }

    public String getVenueSubtitle() {
        return this.venueInfos.venueSubtitle;
    }

    public String getVenuePhotoSuffix() {
        return venueInfos.venuePhotoSuffix;
    }

    public int getVenueSortOrder() { return this.venueInfos.venueSortOrder; }

    public GOTagManager.Tag getTag() {
        return tag;
    }

    public int getVenueId() {
        return venueInfos.venueId;
    }

    /*
    *   Drawables
    * */

    public void setSelected(Context ctx, boolean isSelected) {
        // A z-index of 3 against 1 draws the selected pin above the normal ones.
        marker.setZIndex(isSelected ? 3.0F : 1.0F);
        marker.setFlat(false);

        Bitmap bitmap = null;
        String cacheKey = getCacheKey(isSelected);
        Bitmap cached = ImageCache.from(ctx).get(cacheKey);
        // A bitmap that was recycled cannot be drawn again, so it is rebuilt and stored again
        // under the same key.
        if (cached != null && !cached.isRecycled()) {
            bitmap = cached;
        } else {
            // A color of 0 means no tag color, and createPinBitmap then falls back to the theme
            // button color.
            final int pinTintColor = tag != null ? tag.color : 0;
            bitmap = createPinBitmap(ctx, pinTintColor, getPinForegroundBitmap(ctx), isSelected);
            ImageCache.from(ctx).put(cacheKey,bitmap);
        }

        marker.setIcon(BitmapDescriptorFactory.fromBitmap(bitmap));
        // Sets the anchor at bottom centre, so the pin's tip sits on the coordinate rather than
        // the icon's middle.
        marker.setAnchor(0.5F,1.0F);
    }

    /**
     * SRC_IN keeps the resource's alpha and swaps its color for the tint, so the pin's outline
     * survives while its fill becomes one color.
     */
    private static Bitmap tintedPinBitmap(Resources res, int resid, int tintColor) {
        Bitmap original = BitmapFactory.decodeResource(res, resid);

        tintPaint.setColorFilter(getColorFilter(tintColor));
        Bitmap tinted = Bitmap.createBitmap(original.getWidth(), original.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas tintedCanvas = new Canvas(tinted);
        tintedCanvas.drawBitmap(original, 0, 0, tintPaint);
        // The decoded resource is used only here, so it is recycled right after being copied into
        // the tinted bitmap.
        original.recycle();
        return tinted;
    }

    /**
     * The result has the size of base, and anything in tag or shadow outside those bounds is
     * clipped. Both base and tag are recycled, so callers must not use them afterwards.
     */
    private static Bitmap layerPinBitmap(Bitmap base, Bitmap tag, Bitmap shadow, int tagXOffset, int tagYOffset) {
        Bitmap layered = Bitmap.createBitmap(base.getWidth(), base.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas layeredCanvas = new Canvas(layered);
        layeredCanvas.drawBitmap(base, 0, 0, null);
        // This centres the tag horizontally: with a base 60 px wide and a tag 30 px wide, x = 30 -
        // 15 + 0 = 15.
        layeredCanvas.drawBitmap(tag, base.getWidth()/2-tag.getWidth()/2+tagXOffset, tagYOffset, null);
        // The shadow is drawn last, so it covers the pin and the tag where they overlap.
        layeredCanvas.drawBitmap(shadow, 0, 0, null);
        base.recycle();
        tag.recycle();
        return layered;
    }

    private static Bitmap createPinBitmap(Context ctx, int tagColor, Bitmap tagForeground, boolean isSelected) {
        // Create the base pin image.
        int resId = isSelected ? R.drawable.maps_default_pin_selected : R.drawable.maps_default_pin;
        // Selected pins always use the theme's selected color and ignore the tag color. Normal
        // pins use the tag color, or the "button_background" color when it is 0.
        tagColor = isSelected ? GOColorManager.from(ctx).getColor("button_background_selected") : tagColor==0 ? GOColorManager.from(ctx).getColor("button_background") : tagColor;
        Bitmap pin = tintedPinBitmap(ctx.getResources(), resId, tagColor);

        // Generate a default white foreground if no tag image was given.
        final int tagPinYOffset;

        if (tagForeground == null) {
            int size = ctx.getResources().getDimensionPixelSize(R.dimen.maps_pin_foreground_size);
            // The fallback foreground is a white disc sized from a dimension resource, and it uses
            // its own vertical offset.
            tagForeground = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            Canvas foregroundCanvas = new Canvas(tagForeground);
            RectF rectF = new RectF(0, 0, size, size);
            Paint paint = new Paint();
            paint.setColor(Color.WHITE);
            paint.setAntiAlias(true);
            foregroundCanvas.drawOval(rectF, paint);
            tagPinYOffset = ctx.getResources().getDimensionPixelOffset(R.dimen.maps_pin_default_foreground_offset);
        } else {
            tagPinYOffset = ctx.getResources().getDimensionPixelOffset(R.dimen.maps_pin_tag_foreground_offset);
        }

        // Layer the pin, the foreground and the shadow.
        Bitmap shadow = BitmapFactory.decodeResource(ctx.getResources(), isSelected ? R.drawable.maps_pin_shadow_selected : R.drawable.maps_pin_shadow);
        // Normal pins shrink the foreground to 75%, rounded: a 40x40 image becomes 30x30. Selected
        // pins keep it full size.
        Bitmap scaledTag = !isSelected ? Bitmap.createScaledBitmap(tagForeground, Math.round(tagForeground.getWidth()*0.75f), Math.round(tagForeground.getHeight()*0.75f), false) : tagForeground;
        return layerPinBitmap(pin, scaledTag, shadow, 0, tagPinYOffset);
    }

    /**
     * The key depends only on the tag and the selection state, so every marker with the same tag
     * shares one cached bitmap. For example, tag id 7 unselected gives "map_pin_7_1", and no tag
     * but selected gives "map_pin_0".
     */
    protected String getCacheKey(boolean isSelected) {
        final MarkerType markerType = isSelected ? MarkerType.SELECTED : MarkerType.NORMAL;
        if (tag != null) {
            return String.format(Locale.US, "map_pin_%d_%d", tag.id, markerType.ordinal());
        } else {
            return String.format(Locale.US, "map_pin_%d", markerType.ordinal());
        }
    }

    /**
     * Returns null when there is no tag or no tag image; createPinBitmap then draws its default
     * white disc.
     */
    protected Bitmap getPinForegroundBitmap(Context context) {
        Bitmap tagForeground = null;
        if (tag != null) {
            BitmapDrawable drawable = getTagDrawable(context, tag.id, tag.imageSuffix);
            if (drawable != null) {
                tagForeground = drawable.getBitmap();
            }
        }
        return tagForeground;
    }

    /*
    *   Search
    * */

    @Override
    public String getSearchableId() {
        // Unboxes the stored Integer id, so a null venue id throws here just as in getVenueId.
        return String.valueOf(getVenueId());
    }

    @NonNull
    @Override
    public String getSearchableTitle() {
        return getVenueTitle() != null ? getVenueTitle() : "";
    }

    @NonNull
    @Override
    public String getSearchableSubtitle() {
        return getVenueSubtitle() != null ? getVenueSubtitle() : "";
    }

    @NonNull
    @Override
    public String getSearchableDescription() {
        return "";
    }

    @Override
    public LatLng getSearchableLatLng() {
        return new LatLng(getLatitude(),getLongitude());
    }

    @Override
    public int getSearchableSortOrder() {
        return getVenueSortOrder();
    }

    @Override
    public int getSearchableType() {
        return 0;
    }

    @Override
    public Drawable getSearchableImage(Context context) {
        final GOImageManager imageManager = GOImageManager.from(context);
        final String photoSuffix = getVenuePhotoSuffix();
        BitmapDrawable drawable = null;
        // With a null or empty photo suffix no lookup is made and the method returns null.
        if (!TextUtils.isEmpty(photoSuffix)) {
            final Bitmap thumbnail = imageManager.getLocalImage(GOImageManager.PhotoType.THUMBNAIL,
                    GOUtils.BaseType.VENUE, getVenueId(), photoSuffix, GOImageManager.PhotoNumber.PHOTO_1, "");
            drawable = new BitmapDrawable(context.getResources(), thumbnail);
        }

        return drawable;
    }

    @Override
    public Drawable getSearchableTagImage(Context context) {
        return getTag() != null ? getTagFooterDrawable(context) : null;
    }

    @Override
    public String getSearchableImageUrl() {
        return null;
    }

    @Override
    public boolean equals(Object o) {
        // Titles and subtitles match ignoring case and treat two nulls as equal, for example "Main
        // Hall" and "main hall". Coordinates must match exactly as doubles, and the map marker
        // itself is not compared.
        if (o instanceof GOMarker) {
            GOMarker other = (GOMarker) o;
            // Null-safe title and subtitle comparison
            boolean areTitleEqual = (getVenueTitle() != null && getVenueTitle().equalsIgnoreCase(other.getVenueTitle()))
                    || (getVenueTitle() == null && other.getVenueTitle() == null);
            boolean areSubtitleEqual = (getVenueSubtitle() != null && getVenueSubtitle().equalsIgnoreCase(other.getVenueSubtitle()))
                    || (getVenueSubtitle() == null && other.getVenueSubtitle() == null);

            if (getVenueId() == other.getVenueId() &&
                    areTitleEqual &&
                    areSubtitleEqual &&
                    getLongitude() == other.getLongitude() &&
                    getLatitude() == other.getLatitude()) {
                return true;
            } else {
                return false;
            }

        }

        // A non-GOMarker falls back to Object.equals, which is reference identity here.
        return super.equals(o);
    }

    /**
     * Equal markers share their venue id, so the id is their hash.
     */
    @Override
    public int hashCode() {
        return getVenueId();
    }

    /*
    *   Subclass
    * */
    public static class VenueInfos implements Serializable {

        /**
         * An Integer that may be null, but GOMarker.getVenueId and hashCode unbox it and throw
         * when it is null.
         */
        @SerializedName("venue_id") private Integer venueId;
        @SerializedName("venue_sortorder") private int venueSortOrder;
        @SerializedName("latitude") private Double latitude;
        @SerializedName("longitude") private Double longitude;
        @SerializedName("venue_title") private String venueTitle;
        @SerializedName("venue_subtitle") private String venueSubtitle;
        @SerializedName("venue_photosuffix") private String venuePhotoSuffix;



        public double getLatitude() {
            // Unboxing throws NullPointerException while latitude is null, and the constructors
            // that take only an id leave it null.
            return latitude;
        }

        public double getLongitude() {
            return longitude;
        }

        public Integer getVenueId() {
            return venueId;
        }

        public VenueInfos(Integer venueId) {
            this.venueId = venueId;
            this.latitude = null;
            this.longitude = null;
            venueTitle = null;
            venueSubtitle = null;
            venuePhotoSuffix = null;
            // Integer.MAX_VALUE is the sort order used whenever no explicit order is passed.
            venueSortOrder = Integer.MAX_VALUE;
        }

        public VenueInfos(Double latitude, Double longitude, Integer venueId, String venueTitle, String venueSubtitle, String venuePhotoSuffix) {
            this.latitude = latitude;
            this.longitude = longitude;
            this.venueId = venueId;
            this.venueTitle = venueTitle;
            this.venueSubtitle = venueSubtitle;
            this.venuePhotoSuffix = venuePhotoSuffix;
            this.venueSortOrder = Integer.MAX_VALUE;
        }

        public VenueInfos(Double latitude, Double longitude, Integer venueId, String venueTitle, String venueSubtitle, String venuePhotoSuffix,int sortOrder) {
            this.latitude = latitude;
            this.longitude = longitude;
            this.venueId = venueId;
            this.venueTitle = venueTitle;
            this.venueSubtitle = venueSubtitle;
            this.venuePhotoSuffix = venuePhotoSuffix;
            this.venueSortOrder = sortOrder;
        }



        /**
         * Used only by the GOMarker constructor that takes a bare marker, with id 0 in place of a
         * real venue id.
         */
        private VenueInfos() {
            this.venueId = 0;
            this.latitude = null;
            this.longitude = null;
            venueTitle = null;
            venueSubtitle = null;
            venuePhotoSuffix = null;
            venueSortOrder = Integer.MAX_VALUE;
        }

    }

}
