/*
 * Feeds a list of users into an AdapterView, one item per user with the user's name and picture.
 * Pixel sizes are converted from dp once in the constructor. Rows reuse views through a ViewHolder
 * kept in the view's tag. A user with an image URI gets a thumbnail that is cropped, oriented and
 * rounded. Otherwise the item shows the add-user or default drawable.
 */
package com.cytalin.kidscare;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cytalin.kidscare.db.User;

import java.util.List;

/**
 * Simple adapter to display a list of user images and text names
 */
public class UserImageAdapter extends BaseAdapter {
  private LayoutInflater inflater=null;
  private List<User> users;
  /**
   * Picture edge in pixels, from the app's dp size. For example, 100 dp at density 2.0 gives 200
   * px.
   */
  private int imageSize;
  /**
   * A corner radius of 30 dp, for example 60 px at density 2.0.
   */
  private float roundedEdges;
  private Context context;
  private ContentResolver contentResolver;

  public UserImageAdapter(Activity activity,List<User> users) {
    inflater=(LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    this.users=users;
    Resources r=activity.getResources();
    this.context=activity;
    imageSize=Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,((KidsCareApp)activity.getApplication()).getUserImageSize(activity),r.getDisplayMetrics()));
    roundedEdges=TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,30,r.getDisplayMetrics());
    contentResolver=activity.getContentResolver();
  }

  @Override
  public int getCount() {
    return users.size();
  }

  @Override
  public Object getItem(int position) {
    return users.get(position);
  }

  @Override
  public long getItemId(int position) {
    // The user ID is the item ID, so a click reports the user directly.
    return users.get(position).getUserId();
  }

  @Override
  public View getView(int position,View convertView,ViewGroup parent) {
    View view=convertView;
    ViewHolder holder;
    // Only a new row is inflated and gets a holder. A recycled row reads its holder back from the
    // tag.
    if (convertView==null) {
      view=inflater.inflate(R.layout.gallery_layout,null);
      holder=new ViewHolder();
      holder.text=(TextView)view.findViewById(R.id.galleryText);
      holder.image=(ImageView)view.findViewById(R.id.galleryImage);
      view.setTag(holder);
    } else {
      holder=(ViewHolder)view.getTag();
    }
    User user=users.get(position);
    holder.text.setText(user.getUserName());
    if (user.getImageUri()!=null) {
      // A recycled row must not keep the previous user's picture when this one can't be decoded.
      holder.image.setImageResource(R.drawable.default_user_no_bkgd);
      try {
        // Errors while decoding or reading orientation are swallowed, and the row keeps the default
        // picture.
        Bitmap bitmap=ImageHelper.getThumbnail(user.getImageUri(),contentResolver,imageSize);
        if (bitmap!=null) {
          // The thumbnail is scaled and center-cropped to an imageSize square using the image's
          // orientation, then given rounded corners.
          holder.image.setImageBitmap(ImageHelper.getRoundedCornerBitmap(ImageHelper.scaleCenterCrop(bitmap,imageSize,imageSize,ImageHelper.getOrientation(context,user.getImageUri())),roundedEdges));
        }
      } catch (Exception e) {
      }
    } else {
      // The ADD_USER_ID entry is the add-user item, not a real user, so it shows its own drawable.
      if (user.getUserId()==User.ADD_USER_ID) {
        holder.image.setImageResource(R.drawable.add_user);
      } else {
        holder.image.setImageResource(R.drawable.default_user_no_bkgd);
      }
    }
    return view;
  }

  public static class ViewHolder {
    public TextView text;
    public ImageView image;
  }
}
