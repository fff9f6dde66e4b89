/*
 * Builds one Polymer template card for an AppInfo, showing its title, description, version, an
 * installed checkbox, a type icon, its properties and, for installed items that are not new, a
 * panel to start or stop the service and read its logs. The constructor binds the fields, picks
 * the icons and reads the first status. The power button re-reads the status, asks for
 * confirmation and then runs ServiceThread, which calls PersistenceService and streams its output
 * into the shared TextArea. StatusHandler refreshes the status once a minute later, and onDetach
 * interrupts it. Background threads change components only through UI.access.
 */
package su.obvaza.installapp;

import com.github.appreciated.app.layout.notification.entitiy.DefaultNotification;
import com.github.appreciated.app.layout.notification.entitiy.Priority;
import com.vaadin.flow.component.DetachEvent;
import com.vaadin.flow.component.Tag;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.checkbox.Checkbox;
import com.vaadin.flow.component.dependency.HtmlImport;
import com.vaadin.flow.component.dialog.Dialog;
import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.html.H3;
import com.vaadin.flow.component.html.H5;
import com.vaadin.flow.component.html.Image;
import com.vaadin.flow.component.html.Label;
import com.vaadin.flow.component.html.Paragraph;
import com.vaadin.flow.component.icon.Icon;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.polymertemplate.Id;
import com.vaadin.flow.component.polymertemplate.PolymerTemplate;
import com.vaadin.flow.component.textfield.TextArea;
import com.vaadin.flow.data.binder.Binder;
import com.vaadin.flow.data.binder.ReadOnlyHasValue;
import com.vaadin.flow.templatemodel.TemplateModel;

import java.util.EventObject;
import java.util.List;
import java.util.function.Consumer;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.claspina.confirmdialog.ButtonOption;
import org.claspina.confirmdialog.ConfirmDialog;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import su.obvaza.installapp.client.model.AppInfo;
import su.obvaza.installapp.client.model.AppInfoGroup;
import su.obvaza.installapp.persistence.PersistenceService;
import su.obvaza.installapp.persistence.ServiceAction;
import su.obvaza.installapp.persistence.ServiceStatus;

@Tag("user-form")
@HtmlImport("src/user-form.html")
public class NewElementPart extends PolymerTemplate<TemplateModel> {
	
	private static final String BACKGROUND_CONST = "background";
	private static final String ATTENTION_CONST = "Внимание";

	private static final Logger log = LoggerFactory.getLogger(NewElementPart.class);

	@Id("header")
	private Div header;
	@Id("form")
	private Div form;
	@Id("title")
	private H3 title;
	@Id("serviceType")
	private Div serviceType;
	@Id("desc")
	private H5 desc;
	@Id("version")
	private Div version;
	@Id("installed")
    private Checkbox installed;
	@Id("newBadge")
    private Div newBadge;
	@Id("content")
	private Div propData;
	@Id("collapsible")
	private Button collapsible;
	@Id("workpanel")
	private Div workpanel;
	
	private Button buttonService;
	private Button buttonLogService;
	private Icon power;
	private Label headerLabel;
	/**
	 * The same AppInfo object that was passed in; it is changed here when installed is null and in
	 * setInstalledStatus.
	 */
	private AppInfo info;
	private boolean isDependency;
	
	/**
	 * Holds the last StatusHandler started, so onDetach can interrupt it; it stays null for items
	 * that are not installed.
	 */
	StatusHandler currentStatusHandler;
	
	public NewElementPart(AppInfoGroup group, AppInfo info, boolean isNew, 
			PersistenceService persistenceService, ServiceAction serviceAction, Consumer<EventObject> eventHandler, TextArea area, boolean isDependency) {
		
		log.info("service:{} installed:{}", info.getService(), info.getInstalled());
		final Binder<AppInfo> binder = new Binder<>(AppInfo.class);
		
		this.info = info;
		this.isDependency = isDependency;
		// A null installed flag becomes false, because the checkbox binding and the unboxing in
		// the isInstalled check need a value.
		if (info.getInstalled() == null) {
			info.setInstalled(false);
		}
		
		// The header starts as grey "not installed"; updateStatus replaces this for installed
		// items.
		header.getStyle().set(BACKGROUND_CONST, "grey");
		headerLabel = new Label("Сервис не установлен");
		header.add(headerLabel);
		
		// Each ReadOnlyHasValue gets the whole bean and only writes text into its element; the
		// null setter keeps the binding one-way.
		ReadOnlyHasValue<AppInfo> titleValue = new ReadOnlyHasValue<>(value -> title.setText(value.getTitle()));
		binder.forField(titleValue).bind(value -> value, null);
		ReadOnlyHasValue<AppInfo> descValue = new ReadOnlyHasValue<>(value -> desc.setText(value.getDescription()));
		binder.forField(descValue).bind(value -> value, null);
		ReadOnlyHasValue<AppInfo> versionValue = new ReadOnlyHasValue<>(value -> version.setText(value.getVersion()));
		binder.forField(versionValue).bind(value -> value, null);
		binder.forField(installed).bind("installed");
		// Fills the labels and the checkbox from info; later checkbox changes are not written back
		// to the bean until setInstalledStatus.
		binder.readBean(info);
		// Registered after readBean, so loading the initial value does not fire eventHandler.
		installed.addValueChangeListener(event -> eventHandler.accept(new EventObject(event)));
		if (!isNew) {
			newBadge.getStyle().set("display", "none");
		}
		
		Image imgDeb;
		Image imgDocker;
		// Dependencies get the "relative" icon variant; any other service type adds no icon.
		switch (info.getServiceType()) {
		case DEB:
			if (isDependency) {
				imgDeb = new Image("frontend/src/deb-relative-icon.svg", "");	
			} else {
				imgDeb = new Image("frontend/src/deb-icon.svg", "");							
			}
			serviceType.add(imgDeb);
			break;
		case DOCKER:
			if (isDependency) {
				imgDocker = new Image("frontend/src/docker-relative-icon.svg", "");
			} else {
				imgDocker = new Image("frontend/src/docker-icon.svg", "");				
			}
			serviceType.add(imgDocker);
			break;
		default:
			break;
		}
		
		// A null or empty property list hides the collapse button; otherwise PropertyPart renders
		// the properties.
		if (CollectionUtils.isEmpty(info.getProperties())) {
			collapsible.setVisible(false);
		} else {
			PropertyPart part = new PropertyPart(info);
			propData.add(part);
		}
		
		// The work panel shows only for installed items not marked new; for example installed=true
		// with isNew=true keeps it hidden.
		boolean isInstalled = info.getInstalled() && !isNew;
		workpanel.setVisible(isInstalled);
		
		power = new Icon(VaadinIcon.POWER_OFF);
		buttonService = new Button("Выключить", power);
		// Reads the status at click time rather than trusting the display; the status read is
		// handed to ServiceThread, which does the opposite action (STOPED starts, STARTED stops).
		// A null status opens no dialog.
		buttonService.addClickListener(event -> {
			ServiceStatus status = serviceAction.getStatus(info);
			if (status == ServiceStatus.STOPED) {
				ConfirmDialog.createQuestion()
					.withCaption(ATTENTION_CONST)
					.withMessage("Вы собираетесь запустить сервис, продолжить?")
		            .withOkButton(() -> {
		            	callStartThread(persistenceService, group, info.getService(), area, status);
		            }, ButtonOption.focus(), ButtonOption.caption("Да"))
		            .withCancelButton(ButtonOption.caption("Нет"))
		            .open();				
			} else if (status == ServiceStatus.STARTED) {
				ConfirmDialog.createQuestion()
					.withCaption(ATTENTION_CONST)
					.withMessage("Вы собираетесь остановить сервис, продолжить?")
		            .withOkButton(() -> {
		            	callStartThread(persistenceService, group, info.getService(), area, status);
		            }, ButtonOption.focus(), ButtonOption.caption("Да"))
		            .withCancelButton(ButtonOption.caption("Нет"))
		            .open();				
			} else if (status == ServiceStatus.UNKNOWN || status == ServiceStatus.NOT_INSTALLED){
				ConfirmDialog.createWarning()
				.withCaption(ATTENTION_CONST)
				.withMessage("Не удалось получить информацию о сервисе")
	            .withCancelButton(ButtonOption.caption("ОК"))
	            .open();
			}
			
		});
		buttonLogService = new Button(new Icon(VaadinIcon.BOOK));
		buttonLogService.setText("Просмотреть лог");
		buttonLogService.setId(info.getService());
		
		// One dialog and one Div are built per card and reused on every log click.
		Dialog dialog = new Dialog();
        dialog.setWidth("1200px");
        dialog.setHeight("768px");
		
        Div text = new Div();
        
        dialog.add(text);
        
		buttonLogService.addClickListener(event -> {
			List<String> logList = serviceAction.getLogs(info, 500);
			
			// Clears the previous output so each click shows only the latest logs, one paragraph
			// per entry.
			text.removeAll();
			logList.forEach(action -> {
				text.add(new Paragraph(action));   	
		    });
			
			dialog.open();
		});
		
		workpanel.add(buttonLogService);
		workpanel.add(buttonService);
		
		// The first status is read synchronously while the card is built, then one delayed refresh
		// is scheduled.
		if (isInstalled) {
			ServiceStatus initStatus = serviceAction.getStatus(info);
			updateStatus(initStatus);
			callStatusHandler(serviceAction, info);	
		}
		
		buttonLogService.setVisible(isInstalled);
		// BooleanUtils.isNotTrue treats a null system flag as not system; system services keep the
		// checkbox disabled and the power button hidden.
		installed.setEnabled(BooleanUtils.isNotTrue(info.getSystem()));
		buttonService.setVisible(BooleanUtils.isNotTrue(info.getSystem()));
	}

	/**
	 * Output arrives on the worker thread, so it is appended through UI.access of the log area's UI.
	 * Output that arrives after the log area is detached is not shown.
	 */
	private void callStartThread(PersistenceService persistenceService, AppInfoGroup group, String infoService, TextArea area, ServiceStatus status) {
		new ServiceThread(persistenceService, group, infoService,
				s-> area.getUI().ifPresent(ui -> ui.access(() -> area.setValue(area.getValue() + "\n" + s))), status).start();
	}
	
	@Override
	protected void onDetach(final DetachEvent detachEvent) {
	    // Stops the pending delayed refresh so it does not touch a detached card.
	    if (currentStatusHandler != null) {
	    	currentStatusHandler.interrupt();
	    }
	}
	
	private void callStatusHandler(ServiceAction serviceAction, AppInfo info) {
		StatusHandler statusHandler = new StatusHandler(serviceAction, info);
		this.currentStatusHandler = statusHandler;
		statusHandler.start();
	}
	
	/**
	 * Must run on the UI thread or inside UI.access. Any status other than the four handled leaves
	 * the display unchanged.
	 */
	protected void  updateStatus(ServiceStatus status) {
		if (status == ServiceStatus.STARTED) {
			power.getStyle().set("color", "green");
			buttonService.setText("Отключить");
			buttonService.getElement().setAttribute("visibility", "visible");
			power.getElement().setAttribute("title", "Остановить");
			header.getStyle().set(BACKGROUND_CONST, "green");
			headerLabel.setText("Сервис включен");
		} else if (status == ServiceStatus.UNKNOWN) {
			power.getStyle().set("color", "grey");
			buttonService.setText("???");
			buttonService.getElement().setAttribute("visibility", "hidden");
			power.getElement().setAttribute("title", "Нет данных");
			header.getStyle().set(BACKGROUND_CONST, "yellow");
			headerLabel.setText("Состояние сервиса неизвестно");
		} else if (status == ServiceStatus.STOPED) {
			power.getStyle().set("color", "red");
			buttonService.setText("Включить");
			buttonService.getElement().setAttribute("visibility", "visible");
			power.getElement().setAttribute("title", "Запустить");
			header.getStyle().set(BACKGROUND_CONST, "red");
			headerLabel.setText("Сервис выключен");
		} else if (status == ServiceStatus.NOT_INSTALLED) {
			power.getStyle().set("color", "grey");
			buttonService.setText("???");
			buttonService.getElement().setAttribute("visibility", "hidden");
			power.getElement().setAttribute("title", "Не установлен");
			header.getStyle().set(BACKGROUND_CONST, "grey");
			headerLabel.setText("Сервис не установлен");
		}
	}
	
	/**
	 * Copies the checkbox value into info; until then info keeps the value read when the card was
	 * built.
	 */
	public void setInstalledStatus() {
		this.info.setInstalled(installed.getValue());
	}
	
    /**
     * BooleanUtils.isTrue maps a null checkbox value to false.
     */
    public ImmutablePair<String, Boolean> checkChangeAppInfo() {
    	return new ImmutablePair<>(info.getService(), BooleanUtils.isTrue(installed.getValue()));
    }

    public boolean isDependency() {
		return isDependency;
	}

	/**
	 * As an inner class it calls the outer getUI and updateStatus, so its UI work lands on this
	 * card; the blocking start or stop runs off the UI thread.
	 */
	private class ServiceThread extends Thread {
		
		private static final String BAD_RESULT = "неудачно";
		private static final String GOOD_RESULT = "успешно";
		private static final String ACTION_STARTED = "включен";
		private static final String ACTION_STOPED = "выключен";
		private final AppInfoGroup group;
		private final String nameService;
		private final Consumer<String> consumer;
		private final ServiceStatus status;
		private final PersistenceService persistenceService;
		/**
		 * Written on this thread and read inside later UI.access tasks; a null result counts as
		 * failure in the final notification.
		 */
		private Boolean result;
		private String statusText;
		
		public ServiceThread(PersistenceService persistenceService, AppInfoGroup group, String nameService,  
				Consumer<String> consumer, ServiceStatus status) {
			super();
			this.persistenceService = persistenceService;
			this.group = group;
			this.nameService = nameService;
			this.consumer = consumer;
			this.status = status;
		}
		
		@Override
		public void run() {
			// Posts a start notice before the blocking call; if the card has no UI the notice is
			// skipped.
			getUI().ifPresent(ui -> ui.access(() -> 
				GlobalPart.addNotification(new DefaultNotification("Работа с сервисом", 
					"Сервис " + nameService, Priority.LOW, false))));
			switch (status) {
			case STARTED:
				// Stops the service, passing the consumer so its output reaches the log area as it
				// arrives.
				result = persistenceService.stop(group, nameService, consumer);
				getUI().ifPresent(ui -> ui.access(() -> {
					// The displayed status flips to the opposite state only when stop succeeded.
					updateStatus(result ? ServiceStatus.STOPED : status);
					statusText = ACTION_STOPED;
				}));
				break;
			case STOPED:
				result = persistenceService.start(group, nameService, consumer, true);
				getUI().ifPresent(ui -> ui.access(() -> {
					// As in the stop case, the display shows STARTED only when start succeeded and
					// otherwise keeps the old status.
					updateStatus(result ? ServiceStatus.STARTED : status);
					statusText = ACTION_STARTED;
				}));
				break;
			case UNKNOWN:
			case NOT_INSTALLED:
				result = null;
				break;
			default:
				break;
			}		
			// Queued after the status update, so it runs after statusText has been set by that
			// earlier task.
			getUI().ifPresent(ui -> ui.access(() -> { 
				String messageResult = BooleanUtils.isTrue(result) ? GOOD_RESULT : BAD_RESULT;
				DefaultNotification notification = new DefaultNotification("Работа с сервисом", 
						"Сервис " + nameService + " " + statusText + " " + messageResult, Priority.LOW, false);
				GlobalPart.addNotification(notification);
			}));
		}

	}

	// Refreshes the service status once after a one-minute delay
	private class StatusHandler extends Thread {
		
		ServiceAction serviceAction; 
		AppInfo info;
		
		public StatusHandler(ServiceAction serviceAction, AppInfo info) {
			super();
			this.serviceAction = serviceAction;
			this.info = info;
		}

		@Override
		public void run() {
			try {
				// Waits 60 000 ms; an interrupt from onDetach during the wait skips the refresh
				// entirely.
				Thread.sleep(60 * 1000);
				ServiceStatus initStatus = serviceAction.getStatus(info);
				// getStatus runs on this thread; only the display change is passed to the UI.
				getUI().ifPresent(ui -> ui.access(() -> updateStatus(initStatus)));
			} catch (InterruptedException e) {
				   // Restores the interrupt flag that the interrupted sleep cleared, then the
				   // thread ends.
				   Thread.currentThread().interrupt();
			}
		}
		
	}

}
