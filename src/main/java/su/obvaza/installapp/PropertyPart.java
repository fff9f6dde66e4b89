/*
 * Builds a column with no padding and one text field per property of the given service, and writes
 * each edit straight back into that property object.
 */
package su.obvaza.installapp;

import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.textfield.TextField;

import org.apache.commons.lang3.StringUtils;

import su.obvaza.installapp.client.model.AppInfo;
import su.obvaza.installapp.client.model.AppInfoProperty;

/**
 * Свойства сервиса: ключ и значение; пустое значение - используется значение по умолчанию
 */
public class PropertyPart extends VerticalLayout {

	public PropertyPart(AppInfo info) {
		setPadding(false);
		for (AppInfoProperty property : info.getProperties()) {
			TextField field = new TextField(property.getKey());
			// defaultString turns a null into an empty string, so the field holds an empty value
			// rather than null; the placeholder shows the default value.
			field.setPlaceholder(StringUtils.defaultString(property.getDefaultValue()));
			field.setValue(StringUtils.defaultString(property.getValue()));
			// Clearing the field stores null rather than an empty string, so the property reads as
			// unset; typing 8081 stores "8081".
			field.addValueChangeListener(event -> property.setValue(StringUtils.defaultIfEmpty(event.getValue(), null)));
			add(field);
		}
	}

}
