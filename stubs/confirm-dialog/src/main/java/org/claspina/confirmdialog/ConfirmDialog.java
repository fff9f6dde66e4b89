/*
 * Stand-in for the Confirm Dialog add-on, which Maven Central does not serve: a Vaadin Dialog with
 * a caption, a message and its buttons. OK runs its action and closes, Cancel closes.
 */
package org.claspina.confirmdialog;

import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.html.H3;
import com.vaadin.flow.component.dialog.Dialog;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;

public class ConfirmDialog extends Dialog {

	private final H3 caption = new H3();
	private final Div message = new Div();
	private final HorizontalLayout buttons = new HorizontalLayout();

	private ConfirmDialog(VaadinIcon icon) {
		HorizontalLayout header = new HorizontalLayout(icon.create(), caption);
		header.setAlignItems(FlexComponent.Alignment.CENTER);
		add(header, message, buttons);
	}

	public static ConfirmDialog createQuestion() {
		return new ConfirmDialog(VaadinIcon.QUESTION_CIRCLE);
	}

	public static ConfirmDialog createWarning() {
		return new ConfirmDialog(VaadinIcon.WARNING);
	}

	public ConfirmDialog withCaption(String text) {
		caption.setText(text);
		return this;
	}

	public ConfirmDialog withMessage(String text) {
		message.setText(text);
		return this;
	}

	public ConfirmDialog withOkButton(Runnable action, ButtonOption... options) {
		return withButton("OK", action, options);
	}

	public ConfirmDialog withCancelButton(ButtonOption... options) {
		return withButton("Cancel", () -> {
		}, options);
	}

	private ConfirmDialog withButton(String text, Runnable action, ButtonOption... options) {
		Button button = new Button(text, event -> {
			close();
			action.run();
		});
		for (ButtonOption option : options) {
			option.apply(button);
		}
		buttons.add(button);
		return this;
	}

}
