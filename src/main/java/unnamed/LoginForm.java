/*
 * Builds the login form with login and password fields, a show-password toggle, a login button and
 * two link items, and drives sign-in. Submitting checks the fields, splits a domain off the login,
 * writes the credentials into the account and asks MainController to reconnect. onResult later
 * reacts to failure codes by clearing fields and stored credentials and showing a message.
 * Submission leaves the account disabled, and the static onDeactivate re-enables and saves it
 * while dropping the shared instance.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;

import ru.yandex.mobile.mail.App;

/**
 * Login screen kept as a single shared instance; getInstance reuses it until onDeactivate clears it,
 * so state such as skipErrorAlert survives between shows.
 */
public final class LoginForm extends CommandForm implements ResponseHandler, FileActionListener, LengthListener {
   private static LoginForm instance;
   private XmppAccount account;
   private final InputTextItem loginField;
   private final InputTextItem passwordField;
   private final ToggleItem showPasswordToggle;
   private final ButtonItem loginButton;
   private final TextItem registerItem;
   private final TextItem forgotPasswordItem;
   /**
    * When set, submitLogin passes the password through convertKeyboardLayout and writes the result
    * back to the field; onDeactivate resets it.
    */
   public static boolean transliterate = false;
   /**
    * Suppresses the next onResult alert only once; onResult clears it again.
    */
   public boolean skipErrorAlert = false;
   /**
    * Placed on the progress screen shown while signing in.
    */
   private Command cancelCommand = new Command("Отмена", Command.BACK, 100);

   private LoginForm() {
      super("Яндекс Почта");
      if (MainController.peekInstance() != null) {
         showHint(null, 1);
         showHint(null, 0);
      }

      // The form edits the stored account object directly, or a new one when none is stored;
      // submitLogin later installs it as App.settings.
      this.account = App.settings;
      if (this.account == null) {
         this.account = new XmppAccount();
      }

      RichText logo;
      (logo = new RichText(new SpriteSheet(ImageCache.getImage(ResourceLocator.getLogoImageName()), 1, 1))).addCode(0);
      TextItem logoItem = new TextItem(null, "", this.getContentWidth());
      logoItem.addLine(logo);
      logoItem.centered = true;
      logoItem.selectable = false;
      this.addItem(logoItem);
      // A saved login and domain prefill the field as login@domain; without a domain the bare
      // login is shown.
      String login = this.account.getLoginName(true);
      if (login != null && !WapTextUtils.isNullOrEmpty(this.account.getDomain())) {
         StringBuffer domainBuffer;
         (domainBuffer = new StringBuffer()).append(login).append("@").append(this.account.getDomain());
         login = domainBuffer.toString();
      }

      this.loginField = new InputTextItem("Логин", login, TextField.URL, 2);
      this.addItem(this.loginField);
      // Login edits reach onLengthChanged, which may clear the password.
      this.loginField.setLengthListener(this);
      this.loginField.enableCentering();
      this.loginField.textColor = 0;
      this.passwordField = new InputTextItem("Пароль", this.account.getPassword(), TextField.PASSWORD, 2);
      this.addItem(this.passwordField);
      this.passwordField.enableCentering();
      this.passwordField.textColor = 0;
      this.showPasswordToggle = new ToggleItem("Показать пароль", false);
      this.showPasswordToggle.center();
      this.addItem(this.showPasswordToggle);
      this.loginButton = new ButtonItem("Войти");
      this.addItem(this.loginButton);
      int fontHeight = FontCache.getSmallPlainFont().getHeight();
      StringBuffer text;
      (text = new StringBuffer()).append("\08");
      text.append("Как ввести пароль?");
      text.append("\08");
      this.forgotPasswordItem = new TextItem(null, text.toString(), this.getContentWidth());
      this.addItem(new SpacerItem(fontHeight / 2));
      this.addItem(this.forgotPasswordItem);
      this.forgotPasswordItem.centered = true;
      text.setLength(0);
      text.append("\08");
      text.append("Завести почтовый ящик");
      text.append("\08");
      this.registerItem = new TextItem(null, text.toString(), this.getContentWidth());
      this.addItem(new SpacerItem(fontHeight / 2));
      this.addItem(this.registerItem);
      this.registerItem.centered = true;
      // Clears inherited commands so only Exit and Login remain, both handled by commandAction.
      this.clearCommands();
      this.backCommand = new Command("Выход", Command.BACK, 100);
      this.addCommand(this.backCommand);
      this.okCommand = new Command("Войти", Command.OK, 1);
      this.addCommand(this.okCommand);
      this.setCommandListener(this);
      // instance is set before selectFirst, so getInstance calls made while the form is still being
      // built return this object rather than building a second one.
      this.setListener(MailListScreen.getInstance());
      instance = this;
      this.selectFirst();
   }

   public final void activateSelected() {
      Object focused;
      // The toggle flips its checked state and switches the password field between constraint 0
      // and PASSWORD, showing or hiding the text.
      if ((focused = this.currentItem()) == this.showPasswordToggle) {
         ToggleItem toggle = this.showPasswordToggle;
         boolean visible = !this.showPasswordToggle.checked;
         toggle.checked = visible;
         this.passwordField.setConstraints(visible ? 0 : TextField.PASSWORD);
      } else if (focused == this.loginButton) {
         this.submitLogin();
      } else if (focused == this.forgotPasswordItem) {
         new PasswordHelpScreen();
      } else if (focused == this.registerItem) {
         // Opens the registration page through the device's link handler.
         DeviceInfo.handleLink("http://pda-passport.yandex.ru/passport?mode=register");
      } else {
         super.activateSelected();
      }

   }

   public final void commandAction(Command command, Displayable displayable) {
      // Commands other than Exit and Login are ignored here.
      if (command != this.backCommand) {
         if (command == this.okCommand) {
            this.submitLogin();
         }

      } else {
         LoginStats.updateIfCode(6, 5);
         App.instance.exit();
      }
   }

   /**
    * Each change to the login clears a password field the user has not typed in, which resets its
    * input state.
    */
   public final void onLengthChanged(int length) {
      if (!this.passwordField.isDirty()) {
         this.passwordField.setText("");
      }

   }

   protected final void drawSelection(Graphics graphics, int width, int height, int offset) {
      LoginStats.updateIfCode(7, 6);
      // When a button is focused, the selection area is filled with the background color instead
      // of the inherited highlight.
      if (this.currentItem() instanceof ButtonItem) {
         graphics.setColor(this.getBackColor());
         graphics.fillRect(0, 0, width, height);
      } else {
         super.drawSelection(graphics, width, height, 0);
      }
   }

   /**
    * Checks run in order: empty login, then empty password, then format. Each failure records a
    * LoginStats stage and shows an error, focusing the field to fix.
    */
   private void submitLogin() {
      String login;
      if ((login = this.loginField.getText()) != null) {
         login = login.trim();
      }

      String password;
      if ((password = this.passwordField.getText()) != null) {
         password = password.trim();
      }

      if (login != null && login.length() != 0) {
         if (password != null && password.length() != 0) {
            String domain = "";
            int atIndex;
            if ((atIndex = login.indexOf('@')) != -1) {
               domain = login.substring(atIndex + 1).trim();
               login = login.substring(0, atIndex);
            }

            if (WapTextUtils.isNullOrEmpty(domain = domain.trim())) {
               domain = "ya.ru";
            }

            // The local part must pass both WapTextUtils name checks and the domain its domain
            // check before anything is changed.
            if (WapTextUtils.isValidLocalPart(login) && WapTextUtils.isAlnumAscii(login) && WapTextUtils.isValidDomain(domain)) {
               ConfirmScreen progress;
               (progress = new ConfirmScreen("Вход в Яндекс.Почту...", this)).getForm().clearCommands();
               progress.getForm().addCommand(this.cancelCommand);
               if (transliterate) {
                  password = convertKeyboardLayout(password);
                  this.passwordField.setText(password);
               }

               this.account.setDomain(domain);
               String userName = login.trim();
               this.account.setLogin(userName);
               this.account.setPassword(password);
               SessionLog.getInstance().report(9, "USERNAME=" + userName + ";RESOURCE=" + this.account.getClientId() + ";PRIORITY=" + this.account.getReconnectDelay());
               // Clearing the last folder, current node, list and folders makes the new session
               // start from an empty mailbox view.
               this.account.setLastFolder("");
               MailListScreen.getInstance().setCurrentNode("");
               MailListScreen.getInstance().resetList();
               FolderManager.reset(true);
               // Disabling the account here is what lets onDeactivate later re-enable it, save it
               // and update the screen stack.
               if (this.account.enabled) {
                  this.account.enabled = false;
               }

               this.account.signature = "";
               this.account.keepAlive = 0;
               // Services are reinitialised before the account becomes App.settings and the
               // controller reconnects with keepAlive, which was just set to 0.
               App.initServices();
               App.settings = this.account;
               MainController roster;
               (roster = MainController.getInstance()).loadRosterItems();
               roster.clearFilter();
               MainController.connecting = true;
               LoginStats.setErrorStage(3, 0);
               roster.reconnect(this.account.keepAlive);
            } else {
               LoginStats.setErrorData(8, login + "@" + domain);
               LoginStats.setErrorStage(8, 2);
               this.showError("Логин введен неверно", 1);
            }
         } else {
            LoginStats.setErrorStage(8, 1);
            this.showError("Не введен пароль", 2);
         }
      } else {
         LoginStats.setErrorStage(8, 0);
         this.showError("Не введен логин", 1);
      }
   }

   /**
    * A null message skips the dialog and a negative index keeps the current focus. In addItem
    * order, 1 is the login field and 2 the password field.
    */
   private void showError(String message, int selection) {
      if (message != null) {
         new ConfirmScreen(message, null);
      }

      if (selection >= 0) {
         this.selected = selection;
      }

   }

   public final void onResult(String message, int code) {
      this.showThis();
      showHint(null, 0);
      // Code 1 clears the password and token, and code 2 also the login and domain; both save the
      // account and focus index 1. Other codes focus index 4, the login button in addItem order,
      // then move one step on.
      switch(code) {
      case 3:
         message = "Домен @" + this.account.getDomain() + " не подключен к Яндекс.Почте.";
         // falls through: an unknown domain also drops the stored password
      case 1:
         this.setSelected(1);
         this.passwordField.setText("");
         this.account.setPassword("");
         this.account.setToken(null);
         this.account.save();
         break;
      case 2:
         this.setSelected(1);
         this.loginField.setText("");
         this.passwordField.setText("");
         this.account.setLogin("");
         this.account.setDomain("");
         this.account.setPassword("");
         this.account.setToken(null);
         this.account.save();
         break;
      default:
         this.setSelected(4);
         this.moveSelection(1);
      }

      if (!this.skipErrorAlert) {
         new ConfirmScreen(message, getInstance(), null);
      } else {
         this.skipErrorAlert = false;
      }

   }

   public final void onCancel() {
      onDeactivate();
   }

   /**
    * Dropping instance makes the next getInstance build a fresh form. Settings left disabled by
    * submitLogin are re-enabled and saved, and the main screen is looked up on the stack.
    */
   public static final void onDeactivate() {
      instance = null;
      transliterate = false;
      if (!App.settings.enabled) {
         App.settings.enabled = true;
         App.settings.save();
         ScreenStack.removeOrFind(MainScreen.getInstance());
      }

      showHint(null, 1);
      showHint(null, 0);
   }

   public final void onNameChanged(String name) {
   }

   public final void onPathChanged(String path) {
   }

   /**
    * The constructor assigns instance itself, so this only builds when no form is cached.
    */
   public static final synchronized LoginForm getInstance() {
      LoginForm current;
      return (current = instance) == null ? new LoginForm() : current;
   }

   // Maps letters typed on a Russian layout to the Latin keys in the same positions.
   private static String convertKeyboardLayout(String text) {
      StringBuffer result = new StringBuffer(text.length());
      String lowerCyrillic = "йцукенгшщзхъфывапролджэячсмитьбюё";
      String latinKeys = "qwertyuiop[]asdfghjkl;'zxcvbnm,.`";

      // Only characters above code 256 are looked up. A lowercase match takes the Latin key at the
      // same index and an uppercase match its uppercase form, so "Пароль" becomes "Gfhjkm";
      // anything else is kept.
      for(int index = 0; index < text.length(); ++index) {
         char symbol;
         if ((symbol = text.charAt(index)) > 256) {
            int keyIndex;
            if ((keyIndex = lowerCyrillic.indexOf(symbol)) >= 0) {
               symbol = latinKeys.charAt(keyIndex);
            } else if ((keyIndex = "ЙЦУКЕНГШЩЗХЪФЫВАПРОЛДЖЭЯЧСМИТЬБЮЁ".indexOf(symbol)) >= 0) {
               symbol = Character.toUpperCase(latinKeys.charAt(keyIndex));
            }
         }

         result.append(symbol);
      }

      return result.toString();
   }

   public final int handle(int event, Object data) {
      if (event == 8) {
         MainController.getInstance().onLogout();
      }

      return 0;
   }
}
