/*
 * Registers YCTile with React Native under the name "YCTile", creating one tile per instance and
 * forwarding each JS prop to the matching tile setter. It also exports the "onPress" direct event,
 * so the event the tile sends on a click reaches the JS onPress handler.
 */
package com.melvavik.widget;

import android.graphics.Color;

import com.facebook.react.common.MapBuilder;
import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;

import java.util.Map;

import za.co.melvavik.R;

public class YCTileViewManager extends SimpleViewManager<YCTile> {

    public static final String REACT_CLASS = "YCTile";
    public static final String EVENT_ON_PRESS_JS_CALLBACK_METHOD = "onPress";

    @Override
    public String getName() {
        return REACT_CLASS;
    }

    @Override
    protected YCTile createViewInstance(ThemedReactContext reactContext) {
        return new YCTile(reactContext);
    }

    @Override
    public Map<String, Object> getExportedCustomDirectEventTypeConstants() {
        // Maps the native event name to the JS prop that receives it; both are "onPress".
        return MapBuilder.<String, Object>builder()
                .put(EVENT_ON_PRESS_JS_CALLBACK_METHOD, MapBuilder.of("registrationName", EVENT_ON_PRESS_JS_CALLBACK_METHOD))
                .build();
    }

    /**
     * The flag is only stored on the tile and has no effect on drawing.
     */
    @ReactProp(name = "isDraggable", defaultBoolean = false)
    public void setDraggable(YCTile tile, boolean isDraggable){
        tile.setDraggable(isDraggable);
    }

    @ReactProp(name = "tileType")
    public void setTileType(YCTile tile, String tileType) {
        tile.setTileType(tileType);
    }

    @ReactProp(name = "imageURL")
    public void setImageUrl(YCTile tile, String imageUrl){
        tile.setImageURL(imageUrl);
    }

    @ReactProp(name = "imageIcon")
    public void setImageIcon(YCTile tile, String imageIcon){
        tile.setImageIcon(imageIcon);
    }

    @ReactProp(name = "imageText")
    public void setImageText(YCTile tile, String imageText){
        tile.setImageText(imageText);
    }

    @ReactProp(name = "tileColor")
    public void setTileColor(YCTile tile, String tileColor) {
        // Color.parseColor takes #RRGGBB, #AARRGGBB or a known color name, and throws
        // IllegalArgumentException for anything else.
        // A missing or unsupported color keeps the tile's default color.
        int color = tile.getContext().getResources().getColor(R.color.tile_color_default);
        // A null prop skips parsing and keeps the default colour.
        if (tileColor != null) {
            try {
                color = Color.parseColor(tileColor);
            } catch (IllegalArgumentException | StringIndexOutOfBoundsException e) {
            }
        }
        // Either the parsed or the default colour is applied, so clearing the prop resets the
        // tile's colour.
        tile.setTileColor(color);
    }

    @ReactProp(name = "tileName")
    public void setTileName(YCTile tile, String tileName){
        tile.setTileName(tileName);
    }

}
