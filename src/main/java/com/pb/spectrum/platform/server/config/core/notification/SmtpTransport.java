/*
 * Delivers a notification as one plain-text e-mail. send builds JavaMail session properties from
 * the stored host, port and login, addresses a message from the sender to every destination, sets
 * subject and text, and hands it to JavaMail's static send. The fields are persisted as an entity
 * keyed by id, and the setters must fill host and from before send is called.
 */
package com.pb.spectrum.platform.server.config.core.notification;

import com.pb.spectrum.api.persistence.Id;
import com.pb.spectrum.api.persistence.NodeEntity;
import com.pb.spectrum.platform.server.config.api.notification.Notification;

import java.util.Properties;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 * Sends notifications as e-mail to an SMTP server (host and port), logging in when a user name is
 * set, from the given sender address.
 */
@NodeEntity(name = "SmtpTransport")
public class SmtpTransport implements Transport {
    @Id
    private String id;
    private String name;
    private String host;
    /**
     * Defaults to 25, the standard SMTP port, until setPort changes it.
     */
    private int port = 25;
    private String username;
    private String password;
    private String from;

    @Override
    public void send(Notification notification) throws Exception {
        Properties properties = new Properties();
        properties.setProperty("mail.smtp.host", host);
        properties.setProperty("mail.smtp.port", Integer.toString(port));
        // Authentication is switched on only when a user name is set; a null username gives
        // "false".
        properties.setProperty("mail.smtp.auth", Boolean.toString(username != null));
        // A new session is built on every send, so a changed host, port or login takes effect on
        // the next call.
        MimeMessage message = new MimeMessage(Session.getInstance(properties));
        message.setFrom(new InternetAddress(from));
        // Every destination becomes a TO recipient. A malformed address makes InternetAddress
        // throw before anything is sent.
        for (String destination : notification.getDestinations()) {
            message.addRecipient(Message.RecipientType.TO, new InternetAddress(destination));
        }
        message.setSubject(notification.getSubject());
        message.setText(notification.getMessage());
        // The three-argument send opens the connection with this user name and password itself, so
        // no authenticator is attached to the session.
        javax.mail.Transport.send(message, username, password);
    }

    @Override
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    @Override
    public String toString() {
        // Password and sender stay out of the text: id "1", name "mail", host "relay" and the
        // default port give SmtpTransport[1, mail, relay:25].
        return "SmtpTransport[" + id + ", " + name + ", " + host + ":" + port + "]";
    }
}
