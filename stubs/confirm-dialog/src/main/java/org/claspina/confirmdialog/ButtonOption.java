/*
 * Stand-in for the Confirm Dialog add-on's button options, which Maven Central does not serve.
 */
package org.claspina.confirmdialog;

import com.vaadin.flow.component.button.Button;

import java.util.function.Consumer;

public class ButtonOption {

	private final Consumer<Button> option;

	private ButtonOption(Consumer<Button> option) {
		this.option = option;
	}

	public static ButtonOption focus() {
		return new ButtonOption(button -> button.setAutofocus(true));
	}

	public static ButtonOption caption(String caption) {
		return new ButtonOption(button -> button.setText(caption));
	}

	void apply(Button button) {
		option.accept(button);
	}

}
