package com.melnerix.helpstack.fragments;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.melnerix.helpstack.HSHelpStack;
import com.melnerix.helpstack.activities.SectionActivity;
import com.melnerix.helpstack.logic.OnFetchedArraySuccessListener;
import com.melnerix.helpstack.model.HSKBItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the help-desk UI library's section list (the library can't be had here): the
 * children of an item that the gear fetches, in a list (id android.R.id.list). A section opens
 * SectionActivity; an article shows its content.
 */
public class SectionFragment extends Fragment {
    private static final String ITEM = "item";

    static SectionFragment newInstance(HSKBItem item) {
        SectionFragment fragment = new SectionFragment();
        Bundle arguments = new Bundle();
        arguments.putSerializable(ITEM, item);
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ListView list = new ListView(getActivity());
        list.setId(android.R.id.list);
        // The rows and the items behind them belong to this view alone.
        final List<HSKBItem> items = new ArrayList<>();
        final ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                open(items.get(position));
            }
        });
        HSHelpStack helpStack = HSHelpStack.getInstance();
        helpStack.getGear().fetchKBArticle("section", (HSKBItem) getArguments().getSerializable(ITEM),
                helpStack.getRequestQueue(), new OnFetchedArraySuccessListener() {
                    @Override
                    public void onSuccess(Object[] fetched) {
                        for (Object item : fetched) {
                            items.add((HSKBItem) item);
                            adapter.add(((HSKBItem) item).getSubject());
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (isAdded()) {
                            Toast.makeText(getActivity(), "Help could not be loaded", Toast.LENGTH_LONG).show();
                        }
                    }
                });
        return list;
    }

    private void open(final HSKBItem item) {
        final HSHelpStack helpStack = HSHelpStack.getInstance();
        if (item.isSection()) {
            helpStack.getSource().setLastSectionSeen(item.getId());
            startActivity(new Intent(getActivity(), SectionActivity.class)
                    .putExtra(SectionActivity.EXTRAS_SECTION_ITEM, item));
            return;
        }
        helpStack.getSource().setLastArticleSeen(item.getId());
        helpStack.getListener().onViewArticle(item.getId());
        new AlertDialog.Builder(getActivity())
                .setTitle(item.getSubject())
                .setMessage(item.getBody())
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        helpStack.getListener().onCloseArticle(item.getId());
                    }
                })
                .show();
    }
}
