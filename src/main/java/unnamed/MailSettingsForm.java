/*
 * Edits the mail signature and the image-loading flag. On opening, the form reads the signature
 * from App.settings and the flag from AppSettings. Save writes the flag, logs a report, saves the
 * settings, passes the quote-escaped signature to App.settings.sendWithSignature and saves the
 * roster state before closing. Back closes without changes.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

import ru.yandex.mobile.mail.App;

public final class MailSettingsForm extends CommandForm {
  private final TextItemBase signatureField;
  private final ToggleItem loadImagesToggle;

  public MailSettingsForm() {
    super("Почта", "Сохранить", "Назад");
    AppSettings cfg = AppSettings.getInstance();
    String signature = App.settings.signatureText;
    this.signatureField = new InputTextItem("Подпись", signature, 0, 0);
    this.addItem(this.signatureField);
    this.loadImagesToggle = new ToggleItem("Загружать картинки", cfg.loadImages);
    this.addItem(this.loadImagesToggle);
    this.showThis();
  }

  public final void commandAction(Command command, Displayable displayable) {
    if (command == this.okCommand) {
      AppSettings settings = AppSettings.getInstance();
      settings.loadImages = this.loadImagesToggle.checked;
      // The report, event 9, carries notifyOnReply, secureConnection, confirmSend and loadImages
      // under the key names shown.
      SessionLog.getInstance().report(9,
          (new StringBuffer()).append("SHOW_OFFLINE_CONTACTS=").append(settings.notifyOnReply)
              .append(";SHOW_GROUPS=").append(settings.secureConnection).append(";SHOW_SMILES=")
              .append(settings.confirmSend).append(";LOAD_ATTACH=").append(settings.loadImages).toString());
      settings.saveSettings();
      App.settings.sendWithSignature(WapTextUtils.escapeQuotes(this.signatureField.getText()));

      MainController.getInstance().saveRosterState();
      this.fireListener();
    } else if (command == this.backCommand) {
      this.fireListener();
    }

  }
}
