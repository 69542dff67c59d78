/*
 * Renders a RecyclerView list of document types, one row per DocumentTypeClass, with a localized
 * label and an icon chosen from the item's DocumentTypeEnum. Every row is inflated from one layout
 * and bound by position. Taps are reported to a TemplateDataListener supplied by the caller. The
 * list, listener, Context and Typeface are all fixed at construction and shared by every row.
 */
package app.documents.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.gallaza.idenfysdk.core.models.documentTypeData.DocumentTypeClass;
import com.gallaza.idenfysdk.core.models.documentTypeData.DocumentTypeEnum;
import com.gallazaSdk.R;

import java.util.List;

public class DocumentTypeAdapter extends RecyclerView.Adapter<DocumentTypeAdapter.DocumentTypeViewHolder> {

    private Context context;
    /**
     * The caller's list is kept by reference and read by position on every bind and tap, so its
     * size and order must match what the RecyclerView was last told.
     */
    private List<DocumentTypeClass> documents;
    private TemplateDataListener listener;
    private Typeface typeface;

    public DocumentTypeAdapter(@NonNull List<DocumentTypeClass> documents, TemplateDataListener listener, Context context, Typeface typeface) {
        this.documents = documents;
        this.typeface = typeface;
        this.context = context;
        this.listener = listener;
    }

    @NonNull
    @Override
    public DocumentTypeViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
        // Passing the parent with attachToRoot false applies the parent's layout params while
        // leaving attachment to the RecyclerView, which adds the view itself.
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.gallaza_documents_type_item, viewGroup, false);

        return new DocumentTypeViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull DocumentTypeViewHolder documentTypeViewHolder, int position) {
        // Every branch also needs a non-null Context, because labels come from string resources.
        // With a null Context or an enum value not listed here, the text and icon are left as they
        // were on the holder.
        DocumentTypeEnum documentTypeEnum = documents.get(position).getDocumentTypeEnum();
        if (documentTypeEnum == DocumentTypeEnum.ID_CARD && context != null) {
            // ID card and passport labels are upper-cased; the driver licence, other and residence
            // permit labels use the resource string unchanged.
            documentTypeViewHolder.text.setText(context.getResources().getString(R.string.document_type_id_card).toUpperCase());
            documentTypeViewHolder.icon.setImageResource(R.drawable.ic_gallaza_national_identity);
        } else if (documentTypeEnum == DocumentTypeEnum.PASSPORT && context != null) {
            documentTypeViewHolder.text.setText(context.getResources().getString(R.string.document_type_passport).toUpperCase());
            documentTypeViewHolder.icon.setImageResource(R.drawable.ic_gallaza_passport);
        } else if (documentTypeEnum == DocumentTypeEnum.DRIVER_LICENSE && context != null) {
            documentTypeViewHolder.text.setText(context.getResources().getString(R.string.document_type_list_item_driver_licence));
            documentTypeViewHolder.icon.setImageResource(R.drawable.ic_gallaza_driver_license);
        } else if (documentTypeEnum == DocumentTypeEnum.OTHER && context != null) {
            documentTypeViewHolder.text.setText(context.getResources().getString(R.string.document_type_list_item_other));
            documentTypeViewHolder.icon.setImageResource(R.drawable.ic_gallaza_other);
        } else if (documentTypeEnum == DocumentTypeEnum.RESIDENCE_PERMIT && context != null) {
            documentTypeViewHolder.text.setText(context.getResources().getString(R.string.document_type_list_item_residence_permit));
            documentTypeViewHolder.icon.setImageResource(R.drawable.ic_gallaza_residence_permit);
        }

        // The typeface is applied on every bind, whichever branch ran, so recycled rows always
        // carry it.
        documentTypeViewHolder.text.setTypeface(typeface);

        // The listener is replaced on every bind and captures this bind's position. A tap looks
        // up documents.get(position) when it happens and passes that item to the listener.
        documentTypeViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onDocumentTypeClicked(documents.get(position));
            }
        });

        documentTypeViewHolder.itemView.setTag(documentTypeEnum);
    }

    @Override
    public int getItemCount() {
        return documents.size();
    }

    public interface TemplateDataListener {
        void onDocumentTypeClicked(DocumentTypeClass documentTypeClass);
    }

    /**
     * Caches the icon and text lookups, so findViewById runs once per created view rather than on
     * every bind.
     */
    class DocumentTypeViewHolder extends RecyclerView.ViewHolder {

        ImageView icon;
        TextView text;

        DocumentTypeViewHolder(View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.gallaza_document_icon);
            text = itemView.findViewById(R.id.gallaza_document_text_view);
        }
    }
}
