/*
 * Help form for login. It explains that a Russian password typed in Latin layout should be entered
 * in Russian, warns about three attempts and letter case, and offers a toggle for the Russian
 * layout. The toggle starts from LoginForm.transliterate and is written back there only when
 * okCommand arrives; backCommand leaves the setting unchanged. Both commands call fireListener,
 * whose listener is the LoginForm instance.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

public final class PasswordHelpScreen extends CommandForm {
    private final ToggleItem layoutCheckbox;

    public PasswordHelpScreen() {
        super("Как ввести пароль?");
        this.addItem(new SpacerItem(5));
        TextItem layoutHint;
        (layoutHint = new TextItem((String)null, "Если ваш пароль - русское слово, но в латинской раскладке (например, мама -> vfvf), вводите его на русском. Символы будут преобразованы автоматически.", getContentWidth())).selectable = false;
        this.addItem(layoutHint);
        this.addItem(new SpacerItem(5));
        this.layoutCheckbox = new ToggleItem("Включить русскую раскладку", false);
        this.layoutCheckbox.center();
        this.layoutCheckbox.checked = LoginForm.transliterate;
        this.addItem(this.layoutCheckbox);
        this.addItem(new SpacerItem(5));
        TextItem attemptsHint;
        (attemptsHint = new TextItem((String)null, "У вас есть 3 попытки, чтобы правильно ввести логин и пароль. Если они будут неудачными, в целях безопасности логин будет заблокирован на один час.\n\nБудьте внимательны к РегистРу буКВ!\n\nВ поле «Логин» вы можете вводить почтовый адрес целиком (например - user@domain.ru), если ваш домен подключен к Яндекс.Почте. ", getContentWidth())).selectable = false;
        this.addItem(attemptsHint);
        this.showThis();
        this.selectFirst();
        this.setListener((ItemContainer)LoginForm.getInstance());
        this.addCommand(this.backCommand);
        this.setCommandListener(this);
    }

    public final void activateSelected() {
        // Activation flips the checkbox only when it is the selected item; other items ignore it.
        if (this.getSelectedItem() == this.layoutCheckbox) {
            boolean checked = !this.layoutCheckbox.checked ? true : false;
            this.layoutCheckbox.checked = checked;
        }

    }

    public final void commandAction(Command command, Displayable displayable) {
        if (command == this.okCommand) {
            LoginForm.transliterate = this.layoutCheckbox.checked;
            this.fireListener();
        } else if (command == this.backCommand) {
            this.fireListener();
        }

    }
}
