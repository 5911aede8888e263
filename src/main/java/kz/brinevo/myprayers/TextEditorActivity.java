/*
 * Screen that shows a text file passed in the starting intent, lets the user edit it, and writes
 * it back. onCreate applies the day or night colours, sets the title from the file name, and wires
 * three buttons around a shared unsaved-changes flag, then triggers Load so the file is read at
 * start. readFromFile and writeToFile do the file I/O and report through toasts. Save and the exit
 * dialog clear the flag or finish only when writeToFile returns true.
 */
package kz.brinevo.myprayers;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

public class TextEditorActivity extends AppCompatActivity {


    /**
     * The file being edited, set from the intent extra in onCreate and used by every load and
     * save.
     */
    File myFile;

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_text_editor);

        final Button loadButton = findViewById(R.id.buttonLoad);
        final Button saveButton = findViewById(R.id.buttonSave);
        final Button exitButton = findViewById(R.id.buttonExit);
        final EditText textmsg = findViewById(R.id.editText);
        TextView title = findViewById(R.id.editorTitle);

        LinearLayout mainLayout = findViewById(R.id.textEditorLayout);

        // Both extras are required: the file must be a File passed as Serializable, and the night
        // flag a Boolean, which is unboxed in the next check.
        myFile = (File) getIntent().getSerializableExtra("favPathName");
        Boolean isNightMode = (Boolean) getIntent().getSerializableExtra("isNightMode");

        if (isNightMode) {//ночное
            textmsg.setBackgroundColor(getResources().getColor(R.color.colorNightBackground));
            textmsg.setTextColor(getResources().getColor(R.color.colorNightText));
            title.setTextColor(getResources().getColor(R.color.colorNightText));
            mainLayout.setBackgroundColor(getResources().getColor(R.color.colorNightBackground));
        } else {      //быстрое переключение на дневной вид
            textmsg.setBackgroundColor(getResources().getColor(R.color.colorDayBackground));
            textmsg.setTextColor(getResources().getColor(R.color.colorDayText));
            title.setTextColor(getResources().getColor(R.color.colorDayText));
            mainLayout.setBackgroundColor(getResources().getColor(R.color.colorDayBackground));
        }

        // The title uses the file name up to its last dot, so "morning.txt" shows as "morning"
        // between the two string resources.
        title.setText(getString(R.string.РЕДАКТОР_ИЗБРАННОГО1) + " " + myFile.getName().substring(0, myFile.getName().lastIndexOf('.')) + " " + getString(R.string.РЕДАКТОР_ИЗБРАННОГО2));


        // A one-element array lets the anonymous listeners below share and change the flag, since
        // they can only capture effectively final locals.
        final boolean changedText[] = new boolean[1];
        changedText[0] = false;

        textmsg.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // Any edit, including text set by code, marks the content as unsaved.
                changedText[0] = true;
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });




        loadButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                textmsg.setText(readFromFile(getApplicationContext(), myFile));
                // This must follow setText, because setText fires onTextChanged and would
                // otherwise leave freshly loaded text marked as changed.
                changedText[0] = false;
            }
        });

        saveButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // A failed save keeps the flag, so Exit still asks.
                if (writeToFile(textmsg.getText().toString(), getApplicationContext(), myFile)) changedText[0] = false;
            }
        });



        exitButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // With unsaved edits the user chooses to save then exit, exit without saving, or
                // stay; the neutral button only closes the dialog.
                if(changedText[0]) {
                    new AlertDialog.Builder(TextEditorActivity.this)
                            .setTitle("Выход из редактора")
                            .setMessage("Сохранить данные перед выходом ?")
                            .setPositiveButton("Да, потом выйти",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            // The editor stays open with the edits when saving fails.
                                            if (writeToFile(textmsg.getText().toString(), getApplicationContext(), myFile)) finish();
                                        }
                                    })
                            .setNegativeButton("Нет, просто выйти",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            finish();
                                        }
                                    })
                            .setNeutralButton("Продолжить редактирование",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                        }
                                    })
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .show();
                }
                else
                {
                    finish();
                }
            }
        });

        // Loads the file as soon as the screen is built, going through the same listener so the
        // flag starts cleared.
        loadButton.performClick();
    }

    /**
     * Reads the file line by line with the platform default charset and adds a newline after each
     * line, so "a\r\nb" becomes "a\nb\n". On a missing or unreadable file it logs the error and
     * returns an empty string.
     */
    private String readFromFile(Context context, File FilePathName) {

        // A short toast marks the start of the read; whether the read succeeds or fails gets no
        // toast.
        Toast.makeText(getApplicationContext(), "⏳", Toast.LENGTH_SHORT).show();

        String ret = "";
        try (InputStream inputStream = new FileInputStream(FilePathName)) {

            InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
            BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
            String receiveString = "";
            StringBuilder stringBuilder = new StringBuilder();

            while ( (receiveString = bufferedReader.readLine()) != null ) {
                stringBuilder.append(receiveString);
                stringBuilder.append("\n");
            }

            ret = stringBuilder.toString();
        }
        catch (FileNotFoundException e) {
            Log.e("login activity", "File not found: " + e.toString());
        } catch (IOException e) {
            Log.e("login activity", "Can not read file: " + e.toString());
        }

        return ret;
    }

    /**
     * Returns true only when the text was written and the writer closed without an IOException,
     * and shows a success or failure toast to match.
     */
    private boolean writeToFile(String data, Context context, File MyFileInTextEditor) {

        Toast.makeText(getApplicationContext(),
                /*Собираюсь сохранить текст в файл:*/ "⏳",
                Toast.LENGTH_SHORT).show();
        // FileOutputStream truncates the file, so the whole text replaces the old content. It is
        // closed on the error path too.
        try (FileOutputStream fos = new FileOutputStream(MyFileInTextEditor)) {
            OutputStreamWriter outputStreamWriter = new OutputStreamWriter(fos);
            outputStreamWriter.write(data);
            // Closing the writer flushes its buffered characters into the file, so a flush error
            // lands in the catch and counts as a failed save.
            outputStreamWriter.close();
            Toast.makeText(context, "Сохранено успешно!", Toast.LENGTH_SHORT).show();
            return true;
        }
        catch (IOException e) {
            Log.e("Exception", "File write failed: " + e.toString());
            Toast.makeText(context, "Не сохранено!", Toast.LENGTH_SHORT).show();
            return false;
        }
    }

}
