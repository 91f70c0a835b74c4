package info.selvatec.checkup.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Crea la base de datos a partir del esquema proporcionado por CheckUpContract
 */
public class DbHelper extends SQLiteOpenHelper {
    /**
     * Variables de configuración
     */
    private static final String DATABASE_NAME = "checkUp.db"; //! Nombre de la base de datos
    /**
     * Raising this makes SQLiteOpenHelper run onUpgrade on the next open, which deletes every
     * stored row. onCreate runs only for a new database file, so a changed CREATION string needs a
     * raised version to take effect.
     */
    private static final int DATABASE_VERSION = 2;            //! Versión de la base de datos

    /**
     * DbHelper's constructor.
     * @param context Contexto de la aplicación
     */
    public DbHelper(Context context){
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Creamos nuestra base de datos
     * @param db Nuestra base
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // Tabla de respuestas
        db.execSQL(CheckUpContract.ResponsesEntry.CREATION);
        // Tabla de las encuestas
        db.execSQL(CheckUpContract.SurveyEntry.CREATION);
        // Tabla de los mensajes
        db.execSQL(CheckUpContract.MessageEntry.CREATION);
        // Tabla de datos encolados
        db.execSQL(CheckUpContract.DataEnqueueEntry.CREATION);
        // Tabla de los profesionales
        db.execSQL(CheckUpContract.ProfesionalEntry.CREATION);
        // Tabla de las mediciones
        db.execSQL(CheckUpContract.MeasurementEntry.CREATION);
    }

    /**
     * Actualizar nuestra base de datos
     * @param db Nuestra base
     * @param oldVersion Versión anterior
     * @param newVersion Nueva versión
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // oldVersion and newVersion are ignored, so every upgrade drops all six tables and their
        // data. IF EXISTS keeps a missing table from failing the upgrade.
        db.execSQL("DROP TABLE IF EXISTS " + CheckUpContract.ResponsesEntry.TABLE_NAME);
        db.execSQL("DROP TABLE IF EXISTS " + CheckUpContract.SurveyEntry.TABLE_NAME);
        db.execSQL("DROP TABLE IF EXISTS " + CheckUpContract.MessageEntry.TABLE_NAME);
        db.execSQL("DROP TABLE IF EXISTS " + CheckUpContract.DataEnqueueEntry.TABLE_NAME);
        db.execSQL("DROP TABLE IF EXISTS "+ CheckUpContract.ProfesionalEntry.TABLE_NAME);
        db.execSQL("DROP TABLE IF EXISTS "+ CheckUpContract.MeasurementEntry.TABLE_NAME);

        // This must follow the drops, since CREATE TABLE fails on a table that still exists.
        onCreate(db);
    }
}
