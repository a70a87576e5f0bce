package bipr.ergometer.feceasy;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

/**
 * Sends a workout by mail through the SMTP server of the settings (smtp_host, smtp_port,
 * smtp_sender in res/values), off the UI thread.
 */
public class SendMail extends AsyncTask<Message, Void, Void> {

	private final Activity activity;

	public SendMail(Activity activity) {
		this.activity = activity;
	}

	public Session createSessionObject() {
		Properties properties = new Properties();
		properties.put("mail.smtp.host", activity.getString(R.string.smtp_host));
		properties.put("mail.smtp.port", activity.getString(R.string.smtp_port));
		return Session.getInstance(properties);
	}

	/**
	 * A message to the given address with the body text and the file attached under fileName.
	 */
	public Message createMessage(String to, String subject, String body, Session session, File file, String fileName) throws MessagingException {
		Message message = new MimeMessage(session);
		message.setFrom(new InternetAddress(activity.getString(R.string.smtp_sender)));
		message.setRecipient(Message.RecipientType.TO, new InternetAddress(to));
		message.setSubject(subject);

		MimeBodyPart texte = new MimeBodyPart();
		texte.setText(body);
		MimeBodyPart pieceJointe = new MimeBodyPart();
		pieceJointe.setDataHandler(new DataHandler(new FileDataSource(file)));
		pieceJointe.setFileName(fileName);

		MimeMultipart contenu = new MimeMultipart();
		contenu.addBodyPart(texte);
		contenu.addBodyPart(pieceJointe);
		message.setContent(contenu);
		return message;
	}

	@Override
	protected Void doInBackground(Message... messages) {
		try {
			Transport.send(messages[0]);
		} catch (MessagingException e) {
			Log.e("FECEasy", "Mail not sent", e);
		}
		return null;
	}
}
