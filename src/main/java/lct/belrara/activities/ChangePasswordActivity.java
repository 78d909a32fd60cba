package lct.belrara.activities;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;

import lct.belrara.app.R;

public class ChangePasswordActivity extends BaseActivity{
	Context context = this;
	EditText etCurrentPass;
	EditText etNewPass;
	EditText etConfNewPass;
	Button btnChangePasswordAction;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_change_password);
		getSupportActionBar().setHomeButtonEnabled(true);
		
		etCurrentPass = (EditText) findViewById(R.id.etCurrentPassword);
		etNewPass = (EditText) findViewById(R.id.etNewPass);
		etConfNewPass = (EditText) findViewById(R.id.etConfNewPass);
		
		btnChangePasswordAction = (Button) findViewById(R.id.btnChangePasswordAction);
		btnChangePasswordAction.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String newPass = etNewPass.getText().toString();
				String newPassConf = etConfNewPass.getText().toString();
				if(!newPass.equals(newPassConf)){
					Toast.makeText(context, "New Password and Confirmation Password must be the same", Toast.LENGTH_LONG).show();
					return;
				}
				
			}

			
		});


	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}
}
