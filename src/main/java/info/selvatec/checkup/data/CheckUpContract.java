/*
 * Holds the SQLite schema as string constants. Each nested class names one table and its columns
 * and builds a package-private CREATE TABLE statement from those same constants; because each
 * class implements BaseColumns, its _ID becomes the autoincrement primary key. DbHelper runs all
 * six CREATION strings in onCreate, and its onUpgrade drops all six tables, with their rows,
 * before running them again. So an edited statement reaches an existing database only once
 * DbHelper's version number rises.
 */
package info.selvatec.checkup.data;

import android.provider.BaseColumns;

/**
 * Define las tablas y sus columnas del esquema
 */

public class CheckUpContract {
    /**
     * Definimos las tablas y las columnas
     */
    public static final class ResponsesEntry implements BaseColumns{
        /**
         * TABLE_NAME feeds both CREATION and DbHelper's DROP TABLE, so renaming it here renames
         * the table for both.
         */
        public static final String TABLE_NAME = "response";
        public static final String COLUMN_QUESTION_ID = "question_id";
        public static final String COLUMN_SURVEY_ID = "survey_id";
        public static final String COLUMN_QUESTION_TYPE = "question_type";
        public static final String COLUMN_USER_ID = "user_id";
        public static final String COLUMN_RESPONSE_DATA = "response_data";
        public static final String COLUMN_SURVEY_CURRENT = "survey_current";
        public static final String COLUMN_TIMESTAMP = "timestamp";

        /**
         * Only survey_current may be null, and timestamp is filled by SQLite with the insert time
         * when the insert leaves it out; every other column must be supplied, or the insert fails
         * on NOT NULL.
         */
        static final String CREATION =
               "CREATE TABLE " + ResponsesEntry.TABLE_NAME + " (" +
                       ResponsesEntry._ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                       ResponsesEntry.COLUMN_QUESTION_ID + " INTEGER NOT NULL, " +
                       ResponsesEntry.COLUMN_SURVEY_ID + " INTEGER NOT NULL, " +
                       ResponsesEntry.COLUMN_QUESTION_TYPE + " INTEGER NOT NULL, " +
                       ResponsesEntry.COLUMN_USER_ID + " INTEGER NOT NULL, " +
                       ResponsesEntry.COLUMN_RESPONSE_DATA + " TEXT NOT NULL, "+
                       ResponsesEntry.COLUMN_SURVEY_CURRENT + " TEXT, " +
                       ResponsesEntry.COLUMN_TIMESTAMP + " TIMESTAMP DEFAULT CURRENT_TIMESTAMP" +
                       "); ";
    }
    /*
    Tabla de las encuestas
     */
    public static final class SurveyEntry implements BaseColumns{
        public static final String TABLE_NAME = "survey";
        public static final String COLUMN_SURVEY_ID = "survey_id";
        public static final String COLUMN_ASSIGNMENT_ID = "assignment_id";
        public static final String COLUMN_SURVEY_DATA = "survey_data";
        public static final String COLUMN_SURVEY_USER_ID = "survey_user_id";
        public static final String COLUMN_SURVEY_STATUS = "survey_status";
        public static final String COLUMN_SURVEY_LAST_EDIT = "survey_last_edit";
        public static final String COLUMN_SURVEY_CURRENT_RESPONSES = "survey_current_responses";
        /**
         * The stored column is "survey_last_completed", not the field name spelled out, so queries
         * should use this constant rather than a literal.
         */
        public static final String COLUMN_SURVEY_LAST_SURVEY_COMPLETED = "survey_last_completed";

        /**
         * survey_last_edit gets CURRENT_TIMESTAMP only on insert; an update keeps the old value
         * unless it sets the column itself. The two trailing TEXT columns may be null.
         */
        static final String CREATION =
                "CREATE TABLE " + SurveyEntry.TABLE_NAME + " (" +
                        SurveyEntry._ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                        SurveyEntry.COLUMN_SURVEY_ID + " INTEGER NOT NULL, " +
                        SurveyEntry.COLUMN_ASSIGNMENT_ID + " INTEGER NOT NULL, " +
                        SurveyEntry.COLUMN_SURVEY_DATA + " TEXT NOT NULL, " +
                        SurveyEntry.COLUMN_SURVEY_USER_ID + " INTEGER NOT NULL, "+
                        SurveyEntry.COLUMN_SURVEY_STATUS + " TEXT NOT NULL, " +
                        SurveyEntry.COLUMN_SURVEY_LAST_EDIT + " TIMESTAMP DEFAULT CURRENT_TIMESTAMP, "+
                        SurveyEntry.COLUMN_SURVEY_CURRENT_RESPONSES + " TEXT, "+
                        SurveyEntry.COLUMN_SURVEY_LAST_SURVEY_COMPLETED + " TEXT"+
                        ");";
    }

    /*
    Tabla de los mensajes
     */
    public static final class MessageEntry implements BaseColumns{
        public static final String TABLE_NAME = "message";
        public static final String COLUMN_FROM = "fromId";
        public static final String COLUMN_TO = "toId";
        public static final String COLUMN_MESSAGE = "message";
        public static final String COLUMN_DATE = "date";
        /**
         * SQLite has no boolean type, so this flag is an INTEGER where 0 means false.
         */
        public static final String COLUMN_READED = "isReaded";

        /**
         * isReaded defaults to 0, so a message inserted without it starts unread; date defaults to
         * the insert time.
         */
        static final String CREATION =
                "CREATE TABLE "+MessageEntry.TABLE_NAME+ " (" +
                        MessageEntry._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                        MessageEntry.COLUMN_FROM + " INTEGER NOT NULL, " +
                        MessageEntry.COLUMN_TO + " INTEGER NOT NULL, " +
                        MessageEntry.COLUMN_MESSAGE + " TEXT NOT NULL, " +
                        MessageEntry.COLUMN_DATE + " TIMESTAMP DEFAULT CURRENT_TIMESTAMP, " +
                        MessageEntry.COLUMN_READED + " INTEGER DEFAULT 0" +    // false
                        ");";
    }

    /*
    Tabla de datos encolados
     */
    public static final class DataEnqueueEntry implements BaseColumns {
        public static final String TABLE_NAME = "data_enqueue";
        /**
         * The stored name is "data_" and, unlike data_type and data_user_id, it has no NOT NULL,
         * so a row may hold no payload.
         */
        public static final String COLUMN_DATA = "data_";
        public static final String COLUMN_TYPE = "data_type";
        public static final String COLUMN_USER_ID = "data_user_id";
        public static final String COLUMN_STATUS = "data_status";
        public static final String COLUMN_CREATED = "data_created";
        public static final String COLUMN_SURVEY_IDENTIFIER = "data_identifier";

        /**
         * The column order here differs from the field order, since data_status comes before
         * data_user_id; code that reads cursor columns by index must follow this statement.
         */
        static final String CREATION =
                "CREATE TABLE " + DataEnqueueEntry.TABLE_NAME + " (" +
                        DataEnqueueEntry._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "+
                        DataEnqueueEntry.COLUMN_DATA + " TEXT, " +
                        DataEnqueueEntry.COLUMN_TYPE + " TEXT NOT NULL, " +
                        DataEnqueueEntry.COLUMN_STATUS + " TEXT, " +
                        DataEnqueueEntry.COLUMN_USER_ID + " INTEGER NOT NULL, " +
                        DataEnqueueEntry.COLUMN_CREATED + " TIMESTAMP DEFAULT CURRENT_TIMESTAMP, " +
                        DataEnqueueEntry.COLUMN_SURVEY_IDENTIFIER + " TEXT"+
                        ");";
    }

    /*
    Tabla de los profesionales
     */
    public static final class ProfesionalEntry implements BaseColumns {
        public static final String TABLE_NAME = "profesional";
        /**
         * profesional_id is separate from the row's _ID and has no UNIQUE constraint, so the same
         * id can appear in several rows.
         */
        public static final String COLUMN_ID = "profesional_id";
        public static final String COLUMN_DATA = "profesional_data";
        public static final String COLUMN_USER_ID = "profesional_user_id";

        static final String CREATION =
                "CREATE TABLE " + ProfesionalEntry.TABLE_NAME + " (" +
                        ProfesionalEntry._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                        ProfesionalEntry.COLUMN_ID + " INTEGER NOT NULL, " +
                        ProfesionalEntry.COLUMN_DATA + " TEXT NOT NULL, " +
                        ProfesionalEntry.COLUMN_USER_ID + " INTEGER NOT NULL" +
                        ");";
    }

    /*
    Tabla de las mediciones
     */
    public static final class MeasurementEntry implements BaseColumns {
        public static final String TABLE_NAME = "measurement";
        /**
         * This string is "assigment_id", which differs from SurveyEntry's "assignment_id", so a
         * query across both tables must use each table's own constant.
         */
        public static final String COLUMN_ID_ASSIGMENT = "assigment_id";
        public static final String COLUMN_DATA = "measurement_data";

        /**
         * assigment_id is not unique, so one assignment may hold many measurement rows, each with
         * a required TEXT payload.
         */
        static final String CREATION =
                "CREATE TABLE " + MeasurementEntry.TABLE_NAME + " (" +
                        MeasurementEntry._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                        MeasurementEntry.COLUMN_ID_ASSIGMENT + " INTEGER NOT NULL, " +
                        MeasurementEntry.COLUMN_DATA + " TEXT NOT NULL" +
                        ");";
    }
}
