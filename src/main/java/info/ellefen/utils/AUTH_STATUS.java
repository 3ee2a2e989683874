package info.ellefen.utils;

import androidx.annotation.Keep;

/**
 * Cтатусы авторизации пользователя
 */
@Keep()
public enum AUTH_STATUS {
    AUTH_IN_PROGRESS("Авторизация сейчас в процессе"),
    AUTH_FAIL("Авторизация не успешна"),
    AUTH_SUCCESS("Авторизация успешно завершена"),
    AUTH_NONE("Авторизация не проводилась"),
    ;
    /**
     * Each status carries a readable description, which toString returns instead of the constant
     * name.
     */
    AUTH_STATUS(String description) {
        this.description = description;
    }
    //Пояснение статуса
    public String description;
    //Получить описание статуса в виде строки
    public String toString() {
        return description;
    }
}
