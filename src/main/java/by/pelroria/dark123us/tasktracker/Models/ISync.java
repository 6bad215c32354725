/*
 * Collects the callback interfaces through which sync code reports bad logins, database updates,
 * commands, success and errors, plus the request kinds of TYPE_REQUEST.
 */
package by.pelroria.dark123us.tasktracker.Models;

public interface ISync {
    enum TYPE_REQUEST {
        TASK, STATUS, UNKNOWN, PHOTO, COMMENT, TEMPLATE;

        /**
         * valueOf needs the exact, case-sensitive constant name; any other string, null included,
         * is caught and gives UNKNOWN.
         */
        static public TYPE_REQUEST getType(String val) {
            TYPE_REQUEST type;
            try {
                type = TYPE_REQUEST.valueOf(val);
            } catch (Exception e) {
                type = UNKNOWN;
            }
            return type;
        }
    }
    public interface OnBadLogin {
        void onBadLogin();
    }

    public interface OnUpdateDb {
        void onUpdate();
    }

    public interface OnCommand {
        void onCommand(String command);
    }
    public interface OnSucces {
        void onSuccess();
    }

    public interface OnError {
        void onError(String msg);
    }
}
