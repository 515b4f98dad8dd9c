// Stand-in for React Native (host program, not served in a form that runs here): only what this app calls.
package com.facebook.react.uimanager;

import android.view.View;

import androidx.annotation.Nullable;

import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.uimanager.annotations.ReactProp;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;

/**
 * Makes the native views of one JS component (getName()) and sets their props, as the host does
 * when JS renders the component. C is the layout node type of the real host; unused here.
 */
public abstract class ViewManager<T extends View, C> {

    public abstract String getName();

    protected abstract T createViewInstance(ThemedReactContext reactContext);

    /** Direct events the views send, by name: {eventName: {registrationName: jsPropName}}. */
    @Nullable
    public Map<String, Object> getExportedCustomDirectEventTypeConstants() {
        return null;
    }

    /** Creates a view for the React tag reactTag (the view's id, the target of its events). */
    public T createView(int reactTag, ThemedReactContext reactContext) {
        T view = createViewInstance(reactContext);
        view.setId(reactTag);
        return view;
    }

    /** Hands each prop in props to the @ReactProp setter of that name; a null prop gives the setter's default. */
    public void updateProperties(T view, ReadableMap props) {
        for (Method method : getClass().getMethods()) {
            ReactProp prop = method.getAnnotation(ReactProp.class);
            if (prop == null || !props.hasKey(prop.name())) {
                continue;
            }
            Class<?> type = method.getParameterTypes()[1];
            Object value;
            if (type == boolean.class) {
                value = props.isNull(prop.name()) ? prop.defaultBoolean() : props.getBoolean(prop.name());
            } else if (type == String.class) {
                value = props.getString(prop.name());
            } else {
                throw new IllegalArgumentException("Unsupported prop type " + type.getName() + " of " + prop.name());
            }
            try {
                method.invoke(this, view, value);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            } catch (InvocationTargetException e) {
                throw new RuntimeException("Error while updating prop " + prop.name(), e.getCause());
            }
        }
    }
}
