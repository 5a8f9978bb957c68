package unnamed;

import com.flurry.agent.Agent;
import com.flurry.agent.WrappedHttpConnection;

import java.io.IOException;
import java.io.InterruptedIOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public class RecommendForm extends Form implements CommandListener, Runnable {
   public Display display;
   public Displayable previousScreen;
   public TextField phoneField;
   public TextField fromField;
   public int appId;
   public String fromName = null;
   public String phoneNumber = null;
   public String downloadUrl = null;
   public Command cancelCommand = new Command("Cancel", Command.CANCEL, 1);
   public Command okCommand = new Command("OK", Command.OK, 1);

   public RecommendForm(Display display, String from, String downloadUrl, int appId) {
      super("Recommend to a Friend");
      this.display = display;
      this.appId = appId;
      this.downloadUrl = downloadUrl;
      // Read before the form is shown, so this is the screen that was current when the form was
      // created, and both commands return to it.
      this.previousScreen = this.display.getCurrent();
      this.append("If you like this program, inform your friends. Put their phone number.");
      this.phoneField = new TextField("Tel:", null, 12, TextField.PHONENUMBER);
      this.fromField = new TextField("From:", from, 30, TextField.ANY);
      this.append(this.phoneField);
      this.append(this.fromField);
      this.append("(this field can be left empty)");
      this.addCommand(this.cancelCommand);
      this.addCommand(this.okCommand);
      this.setCommandListener(this);
      this.display.setCurrent(Agent.doScreenChanged(this));
   }

   private void sendSms(String phone, String from, String url, int id) {
      try {
         MessageConnection connection = (MessageConnection)WrappedHttpConnection.open((new StringBuffer()).append("sms://").append(phone).toString());
         TextMessage message = (TextMessage)connection.newMessage("text");
         // The id is appended directly after the URL with no separator. For example, a URL ending
         // in "?id=" and id 42 end the message with "?id=42".
         message.setPayloadText((new StringBuffer()).append("Your friend ").append(from).append(" love this GoogleMap interface for mobile phone, and would like to download it at: ").append(url).append(id).toString());
         connection.send(message);
      } catch (InterruptedIOException e) {
         e.printStackTrace();
      } catch (IOException e) {
         e.printStackTrace();
      }

   }

   public void commandAction(Command command, Displayable displayable) {
      try {
         // Only OK copies the fields and sends. Cancel, like every other command, only returns to
         // the previous screen.
         if(command == this.okCommand) {
            this.phoneNumber = this.phoneField.getString().trim();
            this.fromName = this.fromField.getString().trim();
            // The values are stored in fields before the thread starts so that run() can read
            // them. The message is sent off the event callback, so the screen switch below happens
            // without waiting for the send.
            new Thread(this).start();
         }
         this.display.setCurrent(Agent.doScreenChanged(this.previousScreen));
      } catch (Throwable e) {
         Agent.doLogException(e, 454L);
         return;
      }

   }

   public void run() {
      try {
         sendSms(this.phoneNumber, this.fromName, this.downloadUrl, this.appId);
         return;
      } catch (Throwable e) {
         Agent.doLogException(e, 1941L);
      }
   }
}
