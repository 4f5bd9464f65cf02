/*
 * Stand-in for the Zendesk SDK, which is not served: only the members the app calls.
 */
package zendesk.support;

import java.util.List;

public final class CreateRequest {
    private String subject;
    private String description;
    private List<CustomField> customFields;

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getSubject() {
        return subject;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }

    public void setCustomFields(List<CustomField> customFields) {
        this.customFields = customFields;
    }

    public List<CustomField> getCustomFields() {
        return customFields;
    }
}
