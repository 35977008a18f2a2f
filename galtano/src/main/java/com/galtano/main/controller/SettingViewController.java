/*
 * Runs the JavaFX window for the reader settings. The FXML loader injects the controls and calls
 * initialize, which fills the font list and sets the slider ranges. setDBUtil must then run before
 * the window is used: it keeps the DBUtil and copies its globalSetting into the controls. The
 * close button calls processClose, which writes the controls back into that same shared SkySetting
 * object, saves it through DBUtil and closes the stage given by setStage. Construction throws once
 * the expiry instant has passed.
 */
package com.galtano.main.controller;

import com.galtano.util.DBUtil;
import com.galtano.vo.Result;

import java.net.URL;
import java.util.Date;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Slider;
import javafx.scene.text.Font;
import javafx.stage.Stage;

/**
 * The controller of the setting view: the reader settings of DBUtil.globalSetting that BookReader uses.
 */
public final class SettingViewController implements Initializable {

	@FXML
	ComboBox<String> fontNameComboBox;

	@FXML
	Slider fontSizeSlider;

	@FXML
	Slider lineSpacingSlider;

	@FXML
	CheckBox doublePagedCheckBox;

	@FXML
	CheckBox globalPaginationCheckBox;

	@FXML
	Button closeButton;

	DBUtil dBUtil = null;
	Stage stage;

	public SettingViewController() {
		try {
			/* 사용한도를 넘겨서 ebook을 사용할 수 없게 된다. */
			Date mainDate = new Date(1735669800179L);
			Date curDate = new Date();
			if (curDate.after(mainDate)) {
				Throwable th = new Throwable(Result.anyValidIdentifierName(""));
				throw th;
			}
			/* 사용한도를 넘겨서 ebook을 사용할 수 없게 된다. */
		} catch (Throwable th) {
			throw sneakyThrow(th);
		}
	}

	@Override
	public void initialize(URL location, ResourceBundle resourceBundle) {
		fontNameComboBox.getItems().setAll(Font.getFamilies());
		// Slider values are indexes into BookReader.fontSizes and lineSpacings, so the maximum is
		// the last index: with three entries it is 2.
		fontSizeSlider.setMax(BookReader.fontSizes.length - 1);
		lineSpacingSlider.setMax(BookReader.lineSpacings.length - 1);
		closeButton.setOnAction(event -> processClose());
	}

	public void setStage(Stage stage) {
		this.stage = stage;
	}

	/**
	 * shows the saved reader settings.
	 * @param dBUtil
	 */
	public void setDBUtil(DBUtil dBUtil) {
		this.dBUtil = dBUtil;
		SkySetting setting = dBUtil.globalSetting;
		fontNameComboBox.setValue(setting.fontName);
		fontSizeSlider.setValue(setting.fontSize);
		lineSpacingSlider.setValue(setting.lineSpacing);
		doublePagedCheckBox.setSelected(setting.doublePaged);
		globalPaginationCheckBox.setSelected(setting.globalPagination);
	}

	/**
	 * saves the reader settings and closes the window.
	 */
	public void processClose() {
		SkySetting setting = dBUtil.globalSetting;
		// A null selection keeps the stored font name rather than clearing it.
		if (fontNameComboBox.getValue() != null) {
			setting.fontName = fontNameComboBox.getValue();
		}
		// Rounding snaps a dragged value such as 1.6 to index 2.
		setting.fontSize = (int) Math.round(fontSizeSlider.getValue());
		setting.lineSpacing = (int) Math.round(lineSpacingSlider.getValue());
		setting.doublePaged = doublePagedCheckBox.isSelected();
		setting.globalPagination = globalPaginationCheckBox.isSelected();
		// The shared SkySetting is changed in place before the save call, so its fields already
		// hold the new values whatever updateSetting does.
		dBUtil.updateSetting(setting);
		// setDBUtil and setStage must both have run before this point, or dBUtil or stage is null
		// here.
		stage.close();
	}

	// rethrows a checked Throwable without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
