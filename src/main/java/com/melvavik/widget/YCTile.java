/*
 * Draws a tile view: a rounded card with a coloured top area (a band, diamond, rounded square or
 * circle, depending on the tile type), an image loaded from a URI or a one-character icon or
 * two-letter text fallback in that area, a two-line name label at the bottom, and a thin bottom
 * strip. The type string given to setTileType sets shared state that the other methods read:
 * topShape, showBottomDot, card colours, image rounding and icon font. onMeasure derives
 * topHeight, circleRadius, text size, the shape paths and the clipping path from the measured
 * size, so drawing uses the values of the latest measure. dispatchDraw clips the children and
 * masks the diamond, and a click sends an onPress event to JavaScript.
 */
package com.melvavik.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.facebook.drawee.drawable.RoundedColorDrawable;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.RoundingParams;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.uimanager.events.RCTEventEmitter;

import za.co.melvavik.R;

/**
 * Extends FrameLayout so the label and image are placed by gravity and margins, while the card
 * shapes are painted in onDraw, which runs before the children are drawn.
 */
public class YCTile extends FrameLayout {

    /**
     * Lower-case "custom", used when setTileType receives null or an unrecognised string.
     */
    private final static String TILE_TYPE_DEFAULT = Type.CUSTOM.name().toLowerCase();
    /**
     * Keeps the string in whatever letter case the caller passed, which is why isProduct and
     * isAction compare ignoring case.
     */
    private String tileType = TILE_TYPE_DEFAULT;
    private String imageText;
    private String imageURL;
    private String imageIcon;
    private String tileName;
    private boolean isDraggable;
    /**
     * Card fill for every type except action; action tiles fill the card with tileColor instead.
     */
    private int backgroundColor;
    /**
     * Colour of the top shape, bottom strip and dot, mirrored into the color paint by
     * setPaintColor.
     */
    private int tileColor;

    private SimpleDraweeView imageView;
    private TextView nameLabel;
    private Paint color;
    /**
     * Draws the fallback icon or text, and is also the paint for the diamond mask in dispatchDraw.
     */
    private TextPaint white;
    /**
     * Rounded rectangle of the current size, rebuilt whenever cornerRadius or the measured size
     * changes.
     */
    private Path clippingPath = null;

    /**
     * Height of the area above the name label and bottom margin, set in onMeasure and 0 until the
     * first measure.
     */
    private int topHeight;
    private int w;
    private int h;
    /**
     * Half the side of the square top shape, and the radius of the circle shape.
     */
    private float circleRadius;
    /**
     * Glyph height (ascent plus descent) of the white paint at its current size, used both to
     * scale the text and to centre it vertically.
     */
    private float textHeightDefault;

    private int cornerRadius;
	/**
	 * Display density, used to turn dp into pixels as value * scale + 0.5 truncated to an int,
	 * which rounds to the nearest pixel.
	 */
	private float scale;
    private int marginBottom;
    private int radiusBottomDot;
    private int marginTopShape;
    /**
     * Extra downward shift of the fallback glyph: marginBottom for action tiles, 0 for all other
     * types.
     */
    private int extraTopMarginForActionType = 0;

    private enum Shape {
        DIAMOND,
        ROUNDED_RECT,
        CIRCLE
    }

    /**
     * The numbers match the integer tileType attribute read in init, and setTileType(int) maps
     * them back to constants.
     */
    private enum Type {
        GENERIC(0),
        PRODUCT (1),
        ACTION (2),
        COLLECTION (3),
        BRAND (4),
        PRODUCT_CATEGORY(5),
        CUSTOM(6);

        private final int value;
        private Type(int value) {
            this.value = value;
        }
    }

    /*** TOP BOX ***/
    private RectF topShapeBounds = new RectF();
    private Path diamondPath = new Path();
    private Path diamondMask = new Path();
    /**
     * Null means the top area is painted as a full-width band rather than as a centred shape.
     */
    private Shape topShape = null;

    /*** TOP BOX END ***/
    private boolean showBottomDot = false;
    /**
     * Non-null only while the tile is an action tile, and then it paints the thinner, 80%-opaque
     * white bottom strip.
     */
    private Paint actionBottomBorder;


    /**
     * Builds a closed clockwise rounded rectangle used to clip the card content.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    private static Path createRoundedRectPath(float left, float top, float right, float bottom, float cornerRadius) {
        Path result = new Path();
        RectF rect = new RectF(left, top, right, bottom);
        result.addRoundRect(rect, cornerRadius, cornerRadius, Path.Direction.CW);
        result.close();
        return result;
    }

    public YCTile(Context context) {
        super(context);
        init(context, null, 0, 0);
    }

    /**
     * Final no-op, so the internal listener installed in init through super is the only click
     * handler, and outside listeners are ignored.
     */
    @Override
    public final void setOnClickListener(OnClickListener listener) {
        // Do nothing
    }


    /**
     * With null attrs, which is what the code constructor passes, every styled attribute below
     * takes its default.
     */
    private void init(Context context, AttributeSet attrs, int defStyle, int defStyleAttr) {
        TypedArray a = context.getTheme().obtainStyledAttributes(
                attrs, R.styleable.YCTile, defStyle, defStyleAttr);

        int prop_tileType;

        try {
            isDraggable = a.getBoolean(R.styleable.YCTile_isDraggable, false);
            // When no tileType attribute is set, the tile starts as GENERIC (0).
            prop_tileType = a.getInt(R.styleable.YCTile_tileType, Type.GENERIC.value);
            imageURL = a.getString(R.styleable.YCTile_imageURL);
            imageIcon = a.getString(R.styleable.YCTile_imageIcon);
            imageText = a.getString(R.styleable.YCTile_imageText);
            tileColor = a.getColor(R.styleable.YCTile_tileColor, context.getResources().getColor(R.color.tile_color_default));
            tileName = a.getString(R.styleable.YCTile_tileName);
        } finally {
            a.recycle();
        }

        // Default corner radius in dp, used when the CardView attribute is absent and scaled to
        // pixels later, for example 4 at density 2.625 gives (int)(10.5 + 0.5) = 11 px.
        float cardCornerRadius = 4;
        a = context.getTheme().obtainStyledAttributes(attrs,
                R.styleable.CardView, 0, 0);
        try {

            backgroundColor = a.getColor(R.styleable.CardView_cardBackgroundColor,
                    context.getResources().getColor(android.R.color.white));
            cardCornerRadius =  a.getFloat(R.styleable.CardView_cardCornerRadius, cardCornerRadius);
        } finally {
            a.recycle();
        }

        // The theme's selectable item background becomes the foreground, so presses show feedback
        // above the tile content.
        TypedArray attributes = context.obtainStyledAttributes(new int[] { R.attr.selectableItemBackground });
        Drawable drawableFromTheme = attributes.getDrawable(0);
        this.setForeground(drawableFromTheme);
        attributes.recycle();


        color = new Paint();
        color.setAntiAlias(true);
        setPaintColor(tileColor);

        white = new TextPaint();
        white.setColor(getResources().getColor(android.R.color.white));
        white.setTextAlign(Paint.Align.CENTER);
        white.setAntiAlias(true);
        // Size 10 acts as a reference: onMeasure rescales from the height measured at this size.
        setImageTextSize(10);
        /*** TEXT POSITION ***/

        scale = this.getResources().getDisplayMetrics().density;
        // For example, at density 3 both margins are (int)(12.5) = 12 px and the dot radius is 24
        // px.
        marginBottom = (int) (4.0f * scale + 0.5f);
        radiusBottomDot = (int) (8.0f * scale + 0.5f);

        marginTopShape = (int) (4.0f * scale + 0.5f);
        /*** TEXT POSITION END ***/

        setRadius((int)(cardCornerRadius * scale + 0.5f));

        nameLabel = new TextView(context);

        // text label does not need to capture events
        nameLabel.setClickable(false);
        nameLabel.setFocusable(false);
        nameLabel.setText(tileName);
        // setLines(2) reserves two lines of height even for short names, which keeps topHeight the
        // same across tiles.
        nameLabel.setLines(2);
        nameLabel.setMaxLines(2);
        // The padding equals marginBottom so the text stays clear of the card edges.
        nameLabel.setPadding(marginBottom, marginBottom, marginBottom, marginBottom);

        nameLabel.setGravity(Gravity.CENTER);
        nameLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);

        Typeface typeface = Typeface.createFromAsset(getContext().getAssets(), "fonts/" + "Inter-Regular.otf");
        nameLabel.setTypeface(typeface);
        nameLabel.setBackgroundColor(getResources().getColor(android.R.color.transparent));

        // Bottom gravity plus bottomMargin leaves room for the strip painted at the card's bottom
        // edge.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
        params.bottomMargin = marginBottom;

        // add the tile name label
        addView(nameLabel, params);

        imageView = new SimpleDraweeView(context);
        imageView.setClickable(false);
        imageView.setFocusable(false);
        imageView.setBackgroundColor(getResources().getColor(android.R.color.transparent));
        // the image is sized in onMeasure
        FrameLayout.LayoutParams iparams = new FrameLayout.LayoutParams(0, 0, Gravity.CENTER_HORIZONTAL | Gravity.TOP);
        // Zero size is a placeholder, because onMeasure measures the image directly with exact
        // specs.
        addView(imageView, iparams);

        // The URL comes first so the image visibility is known, and the type comes last so the
        // font, colours and rounding match the final type.
        setImageURL(imageURL);
        setImageIcon(imageIcon);
        setImageText(imageText);
        setTileType(prop_tileType);

        // Registered on super because this class's own setOnClickListener is a no-op; the event is
        // only sent when the view lives in a ReactContext.
        super.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                Context context = getContext();
                if (context instanceof ReactContext) {
                    ((ReactContext) context).getJSModule(RCTEventEmitter.class).receiveEvent(
                            getId(),
                            YCTileViewManager.EVENT_ON_PRESS_JS_CALLBACK_METHOD,
                            null
                    );
                }
            }
        });
    }

    /**
     * Throws IllegalArgumentException for any value outside 0 to 6, so a bad attribute fails
     * during construction.
     */
    private void setTileType(int prop_tileType) {
        if (prop_tileType == Type.GENERIC.value) {
            setTileType(Type.GENERIC);
        } else if (prop_tileType == Type.PRODUCT.value) {
            setTileType(Type.PRODUCT);
        } else if (prop_tileType == Type.ACTION.value) {
            setTileType(Type.ACTION);
        } else if (prop_tileType == Type.COLLECTION.value) {
            setTileType(Type.COLLECTION);
        } else if (prop_tileType == Type.BRAND.value) {
            setTileType(Type.BRAND);
        } else if (prop_tileType == Type.PRODUCT_CATEGORY.value) {
            setTileType(Type.PRODUCT_CATEGORY);
        } else if (prop_tileType == Type.CUSTOM.value) {
            setTileType(Type.CUSTOM);
        } else {
            throw new IllegalArgumentException("Illegal tileType value found.");
        }
    }

    /**
     * Converts the constant to its lower-case name and hands it to the string setter, which holds
     * all the per-type setup.
     */
    private void setTileType(Type type) {
        switch (type) {
            case GENERIC:
                setTileType(Type.GENERIC.name().toLowerCase());
                break;
            case PRODUCT:
                setTileType(Type.PRODUCT.name().toLowerCase());
                break;
            case ACTION:
                setTileType(Type.ACTION.name().toLowerCase());
                break;
            case COLLECTION:
                setTileType(Type.COLLECTION.name().toLowerCase());
                break;
            case BRAND:
                setTileType(Type.BRAND.name().toLowerCase());
                break;
            case PRODUCT_CATEGORY:
                setTileType(Type.PRODUCT_CATEGORY.name().toLowerCase());
                break;
            case CUSTOM:
            default:
                setTileType(Type.CUSTOM.name().toLowerCase());
        }
    }

    private void setPaintColor(int paintColor) {
        color.setColor(paintColor);
    }

    /**
     * Ascent is negative, so -ascent - descent grows with the text size; for example, if ascent is
     * -9.3 and descent is 2.4 at size 10, the height is 6.9.
     */
    private void setImageTextSize(float f){
        white.setTextSize(f);
        textHeightDefault = -white.ascent() - white.descent();
    }

    /**
     * An icon uses one of two icon fonts from assets (a separate one for action tiles); plain text
     * uses the default typeface.
     */
    private void initTextFont(){
        if (!TextUtils.isEmpty(imageIcon)) {
            Typeface iconTypeface;
            if (isAction()) {
                iconTypeface = Typeface.createFromAsset(getContext().getAssets(), "fonts/" + "yoco-register.ttf");

            } else {
                iconTypeface = Typeface.createFromAsset(getContext().getAssets(), "fonts/" + "yoco-product-icons.ttf");
            }
            white.setTypeface(iconTypeface);
        } else {
            white.setTypeface(null);
        }
        // Re-applies the same size so that textHeightDefault is recomputed for the new typeface's
        // metrics.
        setImageTextSize(white.getTextSize());
    }

    /**
     * Only fills imageText when it is empty: for example, a name of "Coffee" gives "Co", and a
     * name of two or fewer characters, or null, is copied as is.
     */
    private void initImageTextFromTileName() {
        if(TextUtils.isEmpty(imageText)) {
            if(tileName != null && tileName.length() > 2) {
                imageText = tileName.substring(0,2);
            } else {
                imageText = tileName;
            }
        }
    }

    /**
     * Action tiles invert the colours: the card takes tileColor and the label turns white, while
     * other types use backgroundColor with a black label.
     */
    private void initColorsForType() {
        if (isAction()) {
            setCardBackgroundColor(tileColor);
            if(nameLabel != null) {
                nameLabel.setTextColor(getResources().getColor(android.R.color.white));
            }
            if (actionBottomBorder == null) {
                actionBottomBorder = new Paint();
                actionBottomBorder.setColor(getResources().getColor(android.R.color.white));
                // 204 of 255 is 80% opacity.
                actionBottomBorder.setAlpha(204);
            }
        } else {
            setCardBackgroundColor(backgroundColor);
            if(nameLabel != null) {
                nameLabel.setTextColor(getResources().getColor(android.R.color.black));
            }
            actionBottomBorder = null;
        }
    }

    /**
     * Products let the image fill the whole top area without rounding, while other types get a
     * square image rounded to match the top shape and pushed down by marginTopShape.
     */
    private void initImageShapeForType() {
        GenericDraweeHierarchy hierarchy = imageView.getHierarchy();

        // put the image in the bounds and allow the product to be centered in the whitespace for products
        if (isProduct()) {
            // remove any shaping rules if there are any

            hierarchy.setRoundingParams(null);
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)imageView.getLayoutParams();
            params.topMargin = 0;
            imageView.setLayoutParams(params);
        } else {
            // No rounding for the diamond, because dispatchDraw paints the diamond mask over the
            // image corners instead.
            if (topShape == null || topShape == Shape.DIAMOND) {
                hierarchy.setRoundingParams(null);
            } else {
                RoundingParams params = hierarchy.getRoundingParams();
                if (params == null) {
                    params = new RoundingParams();
                }

                if (topShape == Shape.CIRCLE) {
                    params.setRoundAsCircle(true);
                } else if (topShape == Shape.ROUNDED_RECT) {
                    params.setRoundAsCircle(false);
                    params.setCornersRadius(cornerRadius);
                }
                hierarchy.setRoundingParams(params);
            }
            FrameLayout.LayoutParams iparams = (FrameLayout.LayoutParams)imageView.getLayoutParams();
            iparams.topMargin = marginTopShape;
            imageView.setLayoutParams(iparams);
        }
    }

    /**
     * Uses the current w and h, so before the first measure this is a 0x0 path.
     */
    private void initClippingPath() {
        clippingPath = createRoundedRectPath(0, 0, w, h, cornerRadius);
    }

    /**
     * The background is a rounded colour drawable with the card radius, so the fill matches the
     * clip shape.
     */
    private void setCardBackgroundColor(final int fillColor) {
        Drawable rectShapeDrawable = new RoundedColorDrawable(cornerRadius, fillColor);
        setBackground(rectShapeDrawable);
    }

    /**
     * cornerRadius must be stored before the clip path and background are rebuilt, since both read
     * it.
     */
    private void setRadius(int radius) {
        cornerRadius = radius;
        initClippingPath();
        initColorsForType();
    }

    private boolean isProduct(){
        return Type.PRODUCT.toString().equalsIgnoreCase(tileType);
    }

    private boolean isAction(){
        return Type.ACTION.toString().equalsIgnoreCase(tileType);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {

        super.onLayout(changed, left, top, right, bottom);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Measures the children first, so the name label's measured height is ready for the
        // topHeight calculation below.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        w = getMeasuredWidth();
        h = getMeasuredHeight();

        // we allow the name label to wrap itself
        topHeight = h - nameLabel.getMeasuredHeight() - marginBottom;

        // Only action tiles shift the fallback glyph down by marginBottom.
        if (isProduct()){
             extraTopMarginForActionType = 0;
        } else {
             extraTopMarginForActionType = isAction() ? marginBottom : 0;
        }

        // For example, with h = 200, a 50 px label and 8 px margins, topHeight = 200 - 50 - 8 =
        // 142 and circleRadius = 71 - 8 = 63.
        circleRadius = topHeight / 2.0f - marginTopShape;

        // Resets to the reference size so textHeightDefault is the height at size 10 before the
        // ratio is taken.
        setImageTextSize(10);
        if (isAction()) {
            // Scales so the glyph height roughly equals circleRadius: with a radius of 63 and a
            // reference height of 7, the size becomes 63 / 7 * 10 = 90; other types use two thirds
            // of that.
            setImageTextSize((circleRadius * 1f) / textHeightDefault * 10);
        } else {
            setImageTextSize((circleRadius * 0.6666667f) / textHeightDefault * 10);
        }
        // products fill the whole top area, other types get a square image of the shape's size
        int ws = MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY);
        int hs;

        if(isProduct()) {
            hs = MeasureSpec.makeMeasureSpec(topHeight, MeasureSpec.EXACTLY);
        } else {
            // A square image with side 2 * circleRadius, for example 126 x 126, matching
            // topShapeBounds.
            hs = MeasureSpec.makeMeasureSpec((int) (circleRadius * 2), MeasureSpec.EXACTLY);
            ws = hs;
        }

        imageView.measure(ws, hs);

        // A square of side 2 * circleRadius, centred horizontally and in the middle of the top
        // area.
        topShapeBounds.left = w / 2.f - circleRadius;
        topShapeBounds.top = topHeight / 2.f - circleRadius;
        topShapeBounds.right = w / 2.f + circleRadius;
        topShapeBounds.bottom = topHeight / 2.f + circleRadius;

        // The diamond's corners are the midpoints of the bounds' edges.
        diamondPath.reset();
        diamondPath.moveTo(topShapeBounds.left, topHeight / 2.f);
        diamondPath.lineTo(w / 2.f, topShapeBounds.top);
        diamondPath.lineTo(topShapeBounds.right, topHeight / 2.f);
        diamondPath.lineTo(w / 2.f, topShapeBounds.bottom);
        diamondPath.close();

        // The diamond is traced clockwise on screen and the enclosing square below runs the other
        // way, so under the path's default winding fill only the area between them is painted.
        diamondMask.reset();
        diamondMask.moveTo(topShapeBounds.left, topHeight / 2.f);
        diamondMask.lineTo(w / 2.f, topShapeBounds.top);
        diamondMask.lineTo(topShapeBounds.right, topHeight / 2.f);
        diamondMask.lineTo(w / 2.f, topShapeBounds.bottom);
        diamondMask.lineTo(topShapeBounds.left, topHeight / 2.f);

        // The square is 1 px larger on each side, so the painted corners also cover edge pixels of
        // the image.
        diamondMask.moveTo(topShapeBounds.left - 1, topHeight / 2.f);
        diamondMask.lineTo(topShapeBounds.left - 1, topShapeBounds.bottom + 1);
        diamondMask.lineTo(topShapeBounds.right + 1, topShapeBounds.bottom + 1);
        diamondMask.lineTo(topShapeBounds.right + 1, topShapeBounds.top - 1);
        diamondMask.lineTo(topShapeBounds.left - 1, topShapeBounds.top - 1);
        diamondMask.close();

        // recreate the clipping path as this layout may have changed
        initClippingPath();
    }

    /**
     * Draws the children clipped to the rounded tile outline.
     */

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Clipping and masking are needed only while an image is shown; otherwise onDraw paints
        // the shapes itself.
        if (imageView.getVisibility() == View.VISIBLE) {

            if (clippingPath != null) {

                canvas.save();
                // this needs to be set so that the children are properly clipped
                canvas.clipPath(clippingPath);

                super.dispatchDraw(canvas);
                canvas.restore();
            } else {
                super.dispatchDraw(canvas);
            }

            // Drawn after the children so the white corners cover the square image and leave only
            // the diamond visible.
            if (Shape.DIAMOND.equals(topShape)) {
                // mask the image outside of the diamond shape
                canvas.drawPath(diamondMask, white);
            }
        } else {
            super.dispatchDraw(canvas);
        }
    }

    /**
     * Draws the background and the two secondary boxes
     */

    @Override
    protected void onDraw(Canvas canvas) {
        // The save pairs with the final restore, so the clip does not leak into foreground
        // drawing.
        canvas.save();
        if (clippingPath != null) {
            canvas.clipPath(clippingPath);
        }
        super.onDraw(canvas);


        /*** ONLY DRAW COLOR AND TEXT IF NO IMAGE AVAILABLE ***/
        if (imageView.getVisibility() != View.VISIBLE) {
            // draw the top section of the tile
            if (topShape == null){

                // With no shape, the top colour fills the full width down to topHeight.
                canvas.drawRect(0, 0, w, topHeight, color);

            } else {
                switch (topShape){
                    case DIAMOND:
                        canvas.drawPath(diamondPath, color);
                        break;
                    case ROUNDED_RECT:
                        canvas.drawRoundRect(topShapeBounds, cornerRadius, cornerRadius, color);
                        break;
                    case CIRCLE:
                        canvas.drawCircle(w / 2.f, topHeight / 2.f, circleRadius, color);
                        break;
                }
            }
        }

        // draw the 'fallback icon or text' if no image URL is set
        if (TextUtils.isEmpty(imageURL)) {
            if (!TextUtils.isEmpty(imageIcon)) {
                // The baseline (topHeight + textHeightDefault) / 2 centres the glyph on topHeight
                // / 2: for example, 142 and 42 give a baseline of 92, so the glyph spans 50 to 92
                // around 71.
                canvas.drawText(imageIcon, w / 2.f, (topHeight + textHeightDefault) / 2.f + extraTopMarginForActionType, white);
            } else if (!TextUtils.isEmpty(imageText) & !isAction()) {
                canvas.drawText(imageText, w / 2.f, (topHeight + textHeightDefault) / 2.f + extraTopMarginForActionType, white);
            }
        }

        // draw the bottom section of the tile
        if (isAction() && actionBottomBorder != null) {
            // Action tiles get a half-height, semi-transparent white strip instead of the
            // tile-colour strip.
            canvas.drawRect(0, h - (marginBottom / 2), w, h, actionBottomBorder);
        } else {
            canvas.drawRect(0, h - marginBottom, w, h, color);
        }

        // only show the 'dot' on products
        if (showBottomDot) {
            canvas.save();

            // The clip keeps only the band from h - radiusBottomDot to h - marginBottom, so with
            // radius 16 and margin 8 an 8 px cap of the circle centred on the bottom edge shows
            // above the strip.
            canvas.clipRect(0, h - radiusBottomDot, w, h - marginBottom);
            canvas.drawCircle(w/2.f, h, radiusBottomDot, color);
            canvas.restore();
        }
        canvas.restore();
    }

    public void setDraggable(boolean draggable){
        this.isDraggable = draggable;
    }

    /**
     * Resets the shape and dot first so a previous type's settings do not carry over, then
     * re-applies colours, image rounding and font.
     */
    public void setTileType(String tileType) {
        // default setup
        topShape = null;
        showBottomDot = false;

        // Null and unknown strings both fall back to "custom"; known names are stored in the case
        // given.
        if (tileType == null) {
            this.tileType = TILE_TYPE_DEFAULT;
        } else if (Type.GENERIC.name().equalsIgnoreCase(tileType)) {
            this.tileType = tileType;
        } else if (Type.CUSTOM.name().equalsIgnoreCase(tileType)) {
            this.tileType = tileType;
        } else if (Type.ACTION.name().equalsIgnoreCase(tileType)) {
            this.tileType = tileType;
        } else if (Type.COLLECTION.name().equalsIgnoreCase(tileType)) {
            topShape = Shape.DIAMOND;
            this.tileType = tileType;
        } else if (Type.BRAND.name().equalsIgnoreCase(tileType)) {
            topShape = Shape.ROUNDED_RECT;
            this.tileType = tileType;
        } else if (Type.PRODUCT_CATEGORY.name().equalsIgnoreCase(tileType)) {
            topShape = Shape.CIRCLE;
            this.tileType = tileType;
        } else if (Type.PRODUCT.name().equalsIgnoreCase(tileType)) {
            this.tileType = tileType;
            // only show the dot on a PRODUCT card
            showBottomDot = true;
        } else {
            this.tileType = TILE_TYPE_DEFAULT;
        }

        // Colours come before rounding and font because initTextFont reads the type through
        // isAction.
        initColorsForType();
        initImageShapeForType();
        initTextFont();

        // and trigger a redraw
        invalidate();
    }

    /**
     * In the layout editor, no image is requested and the fallback is drawn instead.
     */
    public void setImageURL(String imageURL){
        if (isInEditMode()) {
            this.imageURL = null;
        } else {
            this.imageURL = imageURL;
            Uri requestUri = imageURL != null ? Uri.parse(imageURL) : null;
            imageView.setImageURI(requestUri);
        }

        // A null URL hides the image with INVISIBLE, so onDraw paints the coloured shape and
        // fallback while the layout stays unchanged.
        imageView.setVisibility(this.imageURL == null ? View.INVISIBLE : View.VISIBLE);

        invalidate();
    }

    public void setImageIcon(String imageIcon){
        if (imageIcon != null && imageIcon.length() > 1){
            // only the first character is used as icon
            this.imageIcon = imageIcon.substring(0,1);
        } else {
            this.imageIcon = imageIcon;
        }
        // Refreshes the typeface, since the presence of an icon decides between an icon font and
        // the default typeface.
        initTextFont();
        invalidate();
    }

    public void setImageText(String imageText){
        if (imageText != null && imageText.length() > 2){
            // only the first two characters are shown
            this.imageText = imageText.substring(0,2);
        } else {
            this.imageText = imageText;
        }
        // An empty or null text is then replaced by the first two characters of the name.
        initImageTextFromTileName();
        initTextFont();
        invalidate();
    }

    @Override
    public void setBackgroundColor(int backgroundColor) {
        // Stores the colour instead of setting a plain background, so the rounded card drawable is
        // rebuilt and action tiles keep tileColor.
        this.backgroundColor = backgroundColor;
        initColorsForType();
        invalidate();
    }

    public void setTileColor(int tileColor) {
        this.tileColor = tileColor;
        setPaintColor(tileColor);
        initColorsForType();
        invalidate();
    }

    public void setTileName(String tileName){
        this.tileName = tileName;
        nameLabel.setText(tileName);
        // Once imageText holds a value, a later name does not replace it, because derivation only
        // runs while imageText is empty.
        initImageTextFromTileName();
        invalidate();
    }

    /**
     * Helpful for debugging.
     */
    @Override
    public String toString() {
        // Null fields print as "null", and the three image fields are joined with no separator.
        return tileName + " [" + tileType + "] (" + imageURL + imageText + imageIcon + ")";
    }

}
