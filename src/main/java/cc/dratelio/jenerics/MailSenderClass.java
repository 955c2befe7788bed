package cc.dratelio.jenerics;

import java.util.Properties;

import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

/**
 * Sends a mail over SMTP, logged in with the user and password. The server is the system
 * properties mail.smtp.host and mail.smtp.port; by default it is the sender's mail server
 * (smtp. and the sender's domain) on port 587.
 */
public class MailSenderClass extends Authenticator {

    private final String user;
    private final String password;

    public MailSenderClass(String user, String password) {
        this.user = user;
        this.password = password;
    }

    @Override
    protected PasswordAuthentication getPasswordAuthentication() {
        return new PasswordAuthentication(user, password);
    }

    /**
     * recipients is a comma-separated list; attachment is a file path, or "" for none.
     */
    public void sendMail(String subject, String body, String sender, String recipients,
                         String attachment) throws Exception {
        Properties props = new Properties();
        props.setProperty("mail.transport.protocol", "smtp");
        props.setProperty("mail.smtp.host", System.getProperty("mail.smtp.host",
                "smtp." + sender.substring(sender.indexOf('@') + 1)));
        props.setProperty("mail.smtp.port", System.getProperty("mail.smtp.port", "587"));
        props.setProperty("mail.smtp.auth", "true");
        props.setProperty("mail.smtp.starttls.enable", "true");

        MimeMessage message = new MimeMessage(Session.getInstance(props, this));
        message.setFrom(new InternetAddress(sender));
        message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(recipients));
        message.setSubject(subject, "UTF-8");
        if (attachment.equals("")) {
            message.setText(body, "UTF-8");
        } else {
            MimeBodyPart text = new MimeBodyPart();
            text.setText(body, "UTF-8");
            MimeBodyPart file = new MimeBodyPart();
            file.attachFile(attachment);
            MimeMultipart multipart = new MimeMultipart(text, file);
            message.setContent(multipart);
        }
        Transport.send(message);
    }
}
