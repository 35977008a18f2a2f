/*
 * Each time the WebView's document changes, the page's background is made transparent. The
 * listener reads the engine's non-public "page" field by reflection to reach the WebPage and sets
 * its background color to zero alpha. Any failure, such as the field being absent, is silently
 * ignored and leaves the background unchanged.
 */
package com.syrevan.epub_desktop;

import com.sun.webkit.WebPage;

import java.awt.Color;
import java.lang.reflect.Field;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.scene.web.WebView;

import org.w3c.dom.Document;

public class DocListener implements ChangeListener<Document> {

    private WebView webView;

    public DocListener(WebView webView_){
        webView = webView_;
    }
    @Override
    public void changed(ObservableValue<? extends Document> observable, Document oldValue, Document newValue) {
        try {
            Field pageField = webView.getEngine().getClass().getDeclaredField("page"); // "page" is the field name
            if (pageField != null) {

                pageField.setAccessible(true); // if is not public

                WebPage webPage= (WebPage) pageField.get(webView.getEngine());

                if(webPage!=null) {
                    // new Color(0, 0, 0, 0).getRGB() has alpha 0, so the background is fully
                    // transparent.
                    webPage.setBackgroundColor(new Color(0, 0, 0, 0).getRGB());
                }
            }

        }catch(Exception e){

        }
    }
}
