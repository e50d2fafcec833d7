/*
 * Collects an e-mail login and password for one account type and hands them to a ResponseHandler.
 * The form holds an e-mail field, a password field, a show-password toggle and an action button.
 * Both the button and the OK command run submit, which trims and validates the input, optionally
 * attaches a domain, reports event 12 with the account data and then closes through fireListener.
 * Back closes without reporting. A validation error shows a ConfirmScreen and moves the selection.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextField;

public final class MailAccountForm extends CommandForm implements ResponseHandler, LengthListener {
  /**
   * Built as an InputTextItem, but declared as a View, so submit reads its text only after an
   * instanceof check.
   */
  private final View emailField;
  private final InputTextItem passwordField;
  private final ToggleItem showPasswordToggle;
  private final ButtonItem actionLink;
  private final String accountType;
  /**
   * When non-null, submit builds a login@domain account and uses this domain for a login typed
   * without one. When null, the trimmed login is passed on as it is.
   */
  private final String defaultDomain;
  /**
   * Receives handle(12, {accountType, account, password}) from submit.
   */
  private ResponseHandler resultHandler;

  public MailAccountForm(ResponseHandler resp, String emailLabel, String action,
                         String accountType, String emailValue, String passwordValue,
                         String domain) {
    // The title is the transport name at the index MainController.indexOfHost gives for
    // accountType.
    super(MainController.transportNames[MainController.indexOfHost(accountType)]);

    resultHandler = resp;
    this.accountType = accountType;
    this.defaultDomain = domain;

    this.emailField = new InputTextItem(emailLabel, emailValue, TextField.URL, 2);
    ((InputTextItem) this.emailField).setLengthListener(this);
    ((InputTextItem) this.emailField).enableCentering();
    ((InputTextItem) this.emailField).textColor = 0;

    this.addItem((InputTextItem) this.emailField);

    this.passwordField = new InputTextItem("Пароль", passwordValue, TextField.PASSWORD, 2);

    this.addItem(this.passwordField);
    this.passwordField.enableCentering();
    this.passwordField.textColor = 0;

    this.showPasswordToggle = new ToggleItem("Показать пароль", false);
    this.showPasswordToggle.center();
    this.addItem(this.showPasswordToggle);
    this.actionLink = new ButtonItem(action);
    this.addItem(this.actionLink);
    // Removes the commands set up by the base class, so only Cancel and the action command remain.
    this.clearCommands();
    this.backCommand = new Command("Отмена", Command.BACK, 100);
    this.addCommand(this.backCommand);
    this.okCommand = new Command(action, Command.OK, 1);
    this.addCommand(this.okCommand);
    this.setCommandListener(this);
    this.setListener(MainController.getInstance());
    this.selectFirst();
  }

  /**
   * Selecting the toggle flips its state and switches the password field between
   * TextField.PASSWORD and no constraint (0), making the password readable or hidden again. Every
   * other item falls back to the base behaviour.
   */
  public final void activateSelected() {
    Object selectedItem = this.currentItem();
    if (selectedItem == this.showPasswordToggle) {
      boolean shown = !this.showPasswordToggle.checked;
      this.showPasswordToggle.checked = shown;
      this.passwordField.setConstraints(shown ? 0 : TextField.PASSWORD);
    } else if (selectedItem == this.actionLink) {
      this.submit();
    } else {
      super.activateSelected();
    }

  }

  public final void commandAction(Command command, Displayable displayable) {
    if (command == this.backCommand) {
      this.fireListener();
    } else if (command == this.okCommand) {
      this.submit();
    }

  }

  public final int handle(int event, Object data) {
    return 0;
  }

  public final void onLengthChanged(int length){
  }

  private void submit() {
    String login = this.emailField instanceof InputTextItem ? ((InputTextItem) this.emailField)
        .getText() : null;
    if (login != null) {
      login = login.trim();
    }

    String password = this.passwordField.getText();
    if (password != null) {
      password = password.trim();
    }

    if (login == null || login.length() == 0) {
      this.showError("Не введен e-mail", this.items.indexOf(this.emailField));
      return;
    }

    if (password == null || password.length() == 0) {
      this.showError("Не введен пароль", this.items.indexOf(this.passwordField));
      return;
    }

    String account;
    if (this.defaultDomain != null) {
      // Split an optional domain off the login, falling back to the default one
      String domain = "";
      int atIndex;
      if ((atIndex = login.indexOf('@')) != -1) {
        domain = login.substring(atIndex + 1).trim();
        login = login.substring(0, atIndex);
      }

      if (domain.length() == 0 && this.defaultDomain != null) {
        domain = this.defaultDomain;
      }

      String host;
      if (WapTextUtils.isYandexDomain(host = domain.trim())) {
        host = "ya.ru";
      }

      if (!WapTextUtils.isValidLocalPart(login) || !WapTextUtils.isAlnumAscii(login)
          || !WapTextUtils.isValidDomain(host) || "ya.ru".equals(host)) {
        this.showError("Логин введен неверно", 1);
        return;
      }

      account = (new StringBuffer()).append(login).append('@').append(host).toString();
    } else {
      account = login;
    }

    // The password is sent trimmed. The account is either the built address or the trimmed login.
    this.resultHandler.handle(12, new String[] {this.accountType, account, password});
    this.fireListener();
  }

  /**
   * A null message skips the dialog and a negative index keeps the current selection, so either
   * part can be used on its own.
   */
  private void showError(String message, int selectedIndex) {
    if (message != null) {
      new ConfirmScreen(message, null);
    }

    if (selectedIndex >= 0) {
      this.selected = selectedIndex;
    }

  }
}
