package local.ses;

import com.amazonaws.services.simpleemail.AbstractAmazonSimpleEmailService;
import com.amazonaws.services.simpleemail.model.SendRawEmailRequest;
import com.amazonaws.services.simpleemail.model.SendRawEmailResult;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.UUID;

/**
 * Stands for the Amazon Simple Email Service client that AWSNotificationChannel is given: instead of
 * sending, SendRawEmail writes each raw message (the MIME text as given) to a file <message id>.eml in a
 * folder. It answers only SendRawEmail and shutdown; every other operation is refused as unsupported.
 */
public class SesFolderStandIn extends AbstractAmazonSimpleEmailService
{
    private final Path folder;

    public SesFolderStandIn(String folder)
    {
        this.folder = Paths.get(folder);
    }

    @Override
    public SendRawEmailResult sendRawEmail(SendRawEmailRequest request)
    {
        final ByteBuffer data = request.getRawMessage().getData().duplicate();
        final byte[] bytes = new byte[data.remaining()];
        data.get(bytes);
        final String messageId = UUID.randomUUID().toString();
        try
        {
            Files.createDirectories(folder);
            Files.write(folder.resolve(messageId + ".eml"), bytes);
        }
        catch(IOException e)
        {
            throw new UncheckedIOException(e);
        }
        return new SendRawEmailResult().withMessageId(messageId);
    }

    @Override
    public void shutdown()
    {
    }
}
