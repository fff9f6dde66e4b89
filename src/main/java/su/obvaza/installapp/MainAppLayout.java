package su.obvaza.installapp;

import com.github.appreciated.app.layout.notification.DefaultNotificationHolder;
import com.vaadin.flow.component.html.H2;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.page.Push;
import com.vaadin.flow.router.RouterLayout;

/**
 * Общий макет страниц: заголовок и уведомления. Push нужен, т.к. страница меняется из рабочих
 * потоков через ui.access
 */
@Push
public class MainAppLayout extends VerticalLayout implements RouterLayout {

	public MainAppLayout() {
		DefaultNotificationHolder notifications = new DefaultNotificationHolder();
		GlobalPart.setNotifications(notifications);
		// закрепленные уведомления показываются снова
		GlobalPart.getStickyNotifications().forEach(notifications::addNotification);
		add(new H2("Установка и обновление сервисов"));
	}

}
