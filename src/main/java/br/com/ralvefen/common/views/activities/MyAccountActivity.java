/*
 * Account screen whose buttons open account-related dialog fragments. bindElements finds each
 * button after the layout is set. For three of them it attaches a listener that uses reflection to
 * create the named RalvefenDialog subclass on each click and show it through the support fragment
 * manager.
 */
package br.com.ralvefen.common.views.activities;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import br.com.ralvefen.appricot.R;
import br.com.ralvefen.common.views.RalvefenDialog;
import br.com.ralvefen.common.views.RalvefenFragmentActivity;
import br.com.ralvefen.common.views.dialogs.RalvefenMyAccountChangeEmailDialog;
import br.com.ralvefen.common.views.dialogs.RalvefenMyAccountChangePasswordDialog;
import br.com.ralvefen.common.views.dialogs.RalvefenMyAccountPersonalDataDialog;

public class MyAccountActivity extends RalvefenFragmentActivity {
    private Button mPersonalDataButton;
    private Button mAddressButton;
    private Button mPhotoButton;
    private Button mChangeEmailButton;
    private Button mChangePasswordButton;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ralvefen_activity_my_account);
        // Must come after setContentView, or findViewById returns null and the setOnClickListener
        // calls fail.
        bindElements();
    }
    
    
    /**
     * Referencia todos os elementos visuais existentes para poder atribuir
     * eventos e gerenciar suas propriedades durante a execucao do activity.
     */
    private void bindElements() {
        mPersonalDataButton = (Button) findViewById(R.id.ralvefen_my_account_personal_data_button);
        mPersonalDataButton.setOnClickListener(getOnClickListenerToOpenDialog(RalvefenMyAccountPersonalDataDialog.class));
        
        // The address and photo buttons are looked up but get no click listener here.
        mAddressButton = (Button) findViewById(R.id.ralvefen_my_account_address_button);
        
        mPhotoButton = (Button) findViewById(R.id.ralvefen_my_account_photo_button);
        
        mChangeEmailButton = (Button) findViewById(R.id.ralvefen_my_account_change_email_button);
        mChangeEmailButton.setOnClickListener(getOnClickListenerToOpenDialog(RalvefenMyAccountChangeEmailDialog.class));
        
        mChangePasswordButton = (Button) findViewById(R.id.ralvefen_my_account_change_password_button);
        mChangePasswordButton.setOnClickListener(getOnClickListenerToOpenDialog(RalvefenMyAccountChangePasswordDialog.class));
    }
    
    /**
     * Retorna um listener <code>OnClickListener</code> para ser atribuido a um
     * botao que ira abrir um
     * determinado dialog.
     * 
     * @param dialogClass
     *            - Classe do dialog que sera aberto.
     * @return Retorna o <code>OnClickListener</code>.
     */
    private View.OnClickListener getOnClickListenerToOpenDialog(final Class dialogClass) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // Each click creates a fresh dialog. The class needs an accessible no-argument
                    // constructor, and any failure in creating or casting it lands in the catch
                    // below.
                    RalvefenDialog dialog = (RalvefenDialog) dialogClass.newInstance();
                    // Every dialog is shown under the same fragment tag, "dialog".
                    dialog.show(getSupportFragmentManager(), "dialog");
                } catch (Exception e) {
                    Log.e("", e.getMessage());
                }
            }
        };
    }
}
